package imaging;

import app.pool.BufferPool;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferDouble;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;

public class ArrayCompare {
	public double threshold = -1;
	public int channelCount;
	
	/**
	 * Every element of the pooled image is overwritten by binaryToByteMask, so whatever a reused
	 * buffer held before does not survive into the result.
	 */
	public static BufferedImage toGray(BufferedImage binaryMask) {
		BufferPool pool = BufferPool.getInstance();
		// The result is a TYPE_BYTE_GRAY image of the same size, taken from the shared pool.
		BufferedImage gray = pool.getImage(binaryMask.getWidth(), binaryMask.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		return ArrayCompare.binaryToByteMask(binaryMask, gray);
	}
	
	/**
	 * Convert a binary mask as image to a gray mask as image.
	 * @param binarySource BufferedImage of Type <code>TYPE_BYTE_BINARY</code> and one 1 bit per pixel.
	 * @param grayDestination The preallocated destination image to use (<code>TYPE_BYTE_GRAY</code> or <code>TYPE_USHORT_GRAY</code>).
	 * @return grayDestination
	 */
	public static BufferedImage binaryToByteMask(BufferedImage binarySource, BufferedImage grayDestination) {
		// The source type is checked first and then the sizes. The destination type is only
		// checked by the switch below, so a destination of the wrong size is reported as a size
		// error even when its type is also unsupported.
		if(binarySource.getType() != BufferedImage.TYPE_BYTE_BINARY)
			throw new IllegalArgumentException("TYPE_BYTE_BINARY required for the source image.");
		if(!hasSameSize(binarySource, grayDestination))
			throw new IllegalArgumentException("Images have different dimensions.");
		
		int width = binarySource.getWidth();
		int height = binarySource.getHeight();
		WritableRaster binary = binarySource.getRaster();
		
		switch (grayDestination.getType()) {
		case BufferedImage.TYPE_BYTE_GRAY: {
			byte[] gray = ((DataBufferByte)grayDestination.getRaster().getDataBuffer()).getData();
			// Walks the gray data array linearly, so it relies on a packed row-major raster with
			// one element per pixel: index i equals y * width + x. For example, pixel (3, 2) of a
			// 10-wide image is index 23.
			int i = 0; // for gray
			for(int y = 0; y < height; y++) {
				// getSample returns the bit as 0 or 1. A set bit becomes (byte)255, which is
				// stored as -1 and reads as 255 when treated as unsigned.
				for(int x = 0; x < width; x++, i++)
					gray[i] = (binary.getSample(x, y, 0) == 1)?(byte)255 : (byte)0;
			}
			break;
		}
		case BufferedImage.TYPE_USHORT_GRAY: {
			short[] gray = ((DataBufferUShort)grayDestination.getRaster().getDataBuffer()).getData();
			// Same row-major indexing as the byte case. A set bit becomes 0xFFFF, which is 65535
			// and full scale for 16-bit gray.
			int i = 0; // for gray
			for(int y = 0; y < height; y++) {
				for(int x = 0; x < width; x++, i++)
					gray[i] = (binary.getSample(x, y, 0) == 1)?(short)0xFFFF : (short)0;
			}
			break;
		}
		default:	
			throw new IllegalArgumentException("Result image type not supported.");
		}
		return grayDestination;
	}
	
	public static BufferedImage applyToNewImage(BufferedImage applied, int argbInt) {
		BufferPool pool = BufferPool.getInstance();
		// The gray result comes from the shared pool with the size of applied, and rgbToGray fills
		// it.
		BufferedImage result = pool.getImage(applied.getWidth(), applied.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
		rgbToGray(applied, result, 1);
		return result;
	}
	
	/**
	 * params must hold at least four entries, and each must be a BufferedImage or an Integer; int
	 * arguments arrive autoboxed. Output looks like "Configuration not supported: Compare(A, == ,
	 * int, B, int, C);". An unknown operator or parameter kind throws instead of returning a
	 * message.
	 */
	private static String buildErrorMessage(BufferedImage source, String operator, Object ... params) {
		// 13 is only the initial capacity; the builder grows as the message is appended.
		StringBuilder b = new StringBuilder(13);
		b.append("Configuration not supported: Compare(")
			.append(imageTypeName(source.getType()))
			.append(",");
		switch(operator) {
			case "==": b.append(" == "); break;
			case "!=": b.append(" != "); break;
			case ">": b.append(" > "); break;
			case ">=": b.append(" >= "); break;
			case "<": b.append(" < "); break;
			case "<=": b.append(" <= "); break;
			default: throw new IllegalArgumentException("Unknown operation: "+operator);
		}
		b.append(", ");
		// Exactly four params are read. With fewer, the loop throws
		// ArrayIndexOutOfBoundsException, and any extra entries are ignored.
		for(int i = 0; i < 4; i++) {
			if(params[i] instanceof BufferedImage) {
				b.append(imageTypeName(((BufferedImage)params[i]).getType()));
				if(((BufferedImage)params[i]).getType() != BufferedImage.TYPE_CUSTOM)
					b.append(", ");
				else {
					b.append(" (");
					// A TYPE_CUSTOM image has no distinctive type name, so its buffer data type is
					// added in parentheses to tell such configurations apart.
					switch(((BufferedImage)params[i]).getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_BYTE: b.append("Byte");break;
					case DataBuffer.TYPE_DOUBLE: b.append("Double");break;
					case DataBuffer.TYPE_FLOAT: b.append("Float");break;
					case DataBuffer.TYPE_INT: b.append("Int");break;
					case DataBuffer.TYPE_SHORT: b.append("Short");break;
					case DataBuffer.TYPE_USHORT: b.append("UShort");break;
					case DataBuffer.TYPE_UNDEFINED: b.append("Undefined");break;
					default: throw new IllegalArgumentException("Default: unknow type of DataBuffer.");
					}
					b.append("), ");
				}
			}
			else if(params[i] instanceof Integer) {
				b.append("int, ");
			}
			else
				throw new IllegalArgumentException("Bug:  parameter "+i+" is not neither BufferedImage, neither Integer.");
		}
		// The message ends with ", ".
		b.setCharAt(b.length() - 2, ')');// Replace ',' by ')'
		b.setCharAt(b.length() - 1, ';');// Replace ' ' by ';'
		return b.toString();
	}
	
	/**
	 * Checks sizes first, then dispatches on the source type, the thenValues type and the
	 * resultMask type in that order. TYPE_CUSTOM images are told apart by their buffer data type.
	 * Each supported combination goes to one kernel that works directly on the backing arrays. Any
	 * other combination throws IllegalArgumentException with a message listing the types involved.
	 */
	public static void applyOperation(final BufferedImage source, final String operator, final int sourceUniform, final BufferedImage thenValues, final int thenUniform, final BufferedImage resultMask) {
		if(!hasSameSize(source, thenValues))
			throw new IllegalArgumentException("source and thenvalues images must have identic dimensions.");
		if(!hasSameSize(source, resultMask))
			throw new IllegalArgumentException("source and result images must have identic dimensions.");
		
		switch(source.getType()) {
		case BufferedImage.TYPE_CUSTOM:
			switch(source.getRaster().getDataBuffer().getDataType()) {
			case DataBuffer.TYPE_INT:
				switch(thenValues.getType()) {
				case BufferedImage.TYPE_CUSTOM:
					switch(thenValues.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT:
						// Only the data buffer type of resultMask is checked here, not its image
						// type, so any image backed by an int buffer passes.
						if(resultMask.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT)
							throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
						selectIntsByComparisonMixed(((DataBufferInt)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferInt)thenValues.getRaster().getDataBuffer()).getData(), thenUniform, ((DataBufferInt)resultMask.getRaster().getDataBuffer()).getData());
						return;
					default:
						throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
					}
				// Every branch of the case above returns or throws, so control never falls through
				// into this case. The same holds for each later case in both dispatch methods.
				case BufferedImage.TYPE_BYTE_GRAY:
					if(resultMask.getType() != BufferedImage.TYPE_BYTE_GRAY)
						throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
					// The (byte) cast keeps only the low 8 bits of thenUniform. For example, 300
					// becomes 44, and 255 becomes -1, which reads as 255 unsigned.
					selectIntsToBytesByComparisonMixed(((DataBufferInt)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferByte)thenValues.getRaster().getDataBuffer()).getData(), (byte)thenUniform, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData());
					return;
				default:
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				}
			case DataBuffer.TYPE_DOUBLE:
				// thenValues and resultMask are matched by buffer data type alone, whatever their
				// image types are.
				if(thenValues.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_DOUBLE && resultMask.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_DOUBLE) {
					selectDoublesByComparisonMixed(((DataBufferDouble)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferDouble)thenValues.getRaster().getDataBuffer()).getData(), thenUniform, ((DataBufferDouble)resultMask.getRaster().getDataBuffer()).getData());
					return;
				}
				throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
			default:
				throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
			}
		case BufferedImage.TYPE_BYTE_GRAY:
			switch(thenValues.getType()) {
			case BufferedImage.TYPE_CUSTOM:
				switch(thenValues.getRaster().getDataBuffer().getDataType()) {
				case DataBuffer.TYPE_INT:
					// Unlike the int-source path, this path requires resultMask to be TYPE_CUSTOM
					// as well as backed by an int buffer.
					if(resultMask.getType() == BufferedImage.TYPE_CUSTOM && resultMask.getRaster().getDataBuffer().getDataType() == DataBuffer.TYPE_INT) {
						selectBytesToIntsMixed(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferInt)thenValues.getRaster().getDataBuffer()).getData(), thenUniform, ((DataBufferInt)resultMask.getRaster().getDataBuffer()).getData());
						return;
					}
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				default:
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				}
			case BufferedImage.TYPE_3BYTE_BGR:
				if(resultMask.getType() != BufferedImage.TYPE_3BYTE_BGR)
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				selectBytesByComparisonMixedTriple(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferByte)thenValues.getRaster().getDataBuffer()).getData(), (byte)thenUniform, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData(), 3 /*because gray to 3 bytes per pixel*/);
				return;
			case BufferedImage.TYPE_BYTE_GRAY:
				switch(resultMask.getType()) {
				case BufferedImage.TYPE_CUSTOM:
					switch(resultMask.getRaster().getDataBuffer().getDataType()) {
					case DataBuffer.TYPE_INT:
						selectBytesThenBytesToIntsMixed(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferByte)thenValues.getRaster().getDataBuffer()).getData(), thenUniform, ((DataBufferInt)resultMask.getRaster().getDataBuffer()).getData());
						return;
					default:
						throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
					}
				case BufferedImage.TYPE_BYTE_GRAY:
					compareBytesToBytesSelectBytes(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferByte)thenValues.getRaster().getDataBuffer()).getData(), (byte)thenUniform, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData());
					return;
				default: throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				}
			case BufferedImage.TYPE_USHORT_GRAY:
				if(resultMask.getType() != BufferedImage.TYPE_USHORT_GRAY)
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				// The (short) cast keeps only the low 16 bits. For example, 70000 becomes 4464,
				// and 65535 becomes -1, which reads as 65535 unsigned.
				selectBytesToShortsMixed(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferUShort)thenValues.getRaster().getDataBuffer()).getData(), (short)thenUniform, ((DataBufferUShort)resultMask.getRaster().getDataBuffer()).getData());
				return;
			case BufferedImage.TYPE_BYTE_BINARY:
				if(resultMask.getType() != BufferedImage.TYPE_BYTE_BINARY)
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				// Packed 1-bit rows start on a byte boundary, so the kernel needs the width and
				// height to locate each bit. A row 10 pixels wide spans 2 bytes.
				compareBytesToBytesToBits(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferByte)thenValues.getRaster().getDataBuffer()).getData(), thenUniform, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight());
				return;
			default:
				throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
			}
		case BufferedImage.TYPE_USHORT_GRAY:
			switch(thenValues.getType()) {
			case BufferedImage.TYPE_CUSTOM:
				switch(thenValues.getRaster().getDataBuffer().getDataType()) {
				case DataBuffer.TYPE_INT:
					if(resultMask.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT)
						throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
					selectUShortsToIntsMixed(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferInt)thenValues.getRaster().getDataBuffer()).getData(), thenUniform, ((DataBufferInt)resultMask.getRaster().getDataBuffer()).getData());
					return;
				default:
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				}
			case BufferedImage.TYPE_BYTE_GRAY:
				if(resultMask.getType() != BufferedImage.TYPE_BYTE_GRAY)
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				selectUShortsToBytesMixed(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferByte)thenValues.getRaster().getDataBuffer()).getData(), (byte)thenUniform, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData());
				return;
			case BufferedImage.TYPE_USHORT_GRAY:
				if(resultMask.getType() != BufferedImage.TYPE_USHORT_GRAY)
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				selectUShortsByComparison(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferUShort)thenValues.getRaster().getDataBuffer()).getData(), (short)thenUniform, ((DataBufferUShort)resultMask.getRaster().getDataBuffer()).getData());
				return;
			default:
				throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
			}
		case BufferedImage.TYPE_BYTE_BINARY:
			switch(thenValues.getType()) {
			case BufferedImage.TYPE_BYTE_GRAY:
				if(resultMask.getType() != BufferedImage.TYPE_BYTE_GRAY)
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				selectBitsToBytesMixed(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferByte)thenValues.getRaster().getDataBuffer()).getData(), thenUniform, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight());
				return;
			case BufferedImage.TYPE_USHORT_GRAY:
				if(resultMask.getType() != BufferedImage.TYPE_USHORT_GRAY)
					throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
				selectBitsToUShortsMixed(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, sourceUniform, ((DataBufferUShort)thenValues.getRaster().getDataBuffer()).getData(), thenUniform, ((DataBufferUShort)resultMask.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight());
				return;
			default:
				throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
			}
		default:
			throw new IllegalArgumentException(buildErrorMessage(source, operator, sourceUniform, thenValues, thenUniform, resultMask));
		}
	}
	
	/**
	 * There is no thenValues image here, so only source and resultMask must match in size. The
	 * result type is chosen by the source type, with TYPE_CUSTOM sources told apart by their int
	 * buffers.
	 */
	public static void applyScaledOperation(final BufferedImage source, final String operator, final int sourceUniform, final int thenUniform, final int resultUniform, final BufferedImage resultMask) {
		if(!hasSameSize(source, resultMask))
			throw new IllegalArgumentException("source and result images must have identic dimensions.");
		// The comparison always uses the fixed values 127, 0 and 255; the int parameters are not used.
		switch(source.getType()) {
		case BufferedImage.TYPE_CUSTOM:
			switch(resultMask.getType()) {
			case BufferedImage.TYPE_CUSTOM:
				switch(source.getRaster().getDataBuffer().getDataType()) {
				case DataBuffer.TYPE_INT:
					if(resultMask.getRaster().getDataBuffer().getDataType() != DataBuffer.TYPE_INT)
						throw new IllegalArgumentException(buildErrorMessage(source, operator, 127, 0, 255, resultMask));
					selectIntsByComparisonScalar(((DataBufferInt)source.getRaster().getDataBuffer()).getData(), operator, 127, 0, 255, ((DataBufferInt)resultMask.getRaster().getDataBuffer()).getData());
					break;
				default:
					break;
				}
				return;
			case BufferedImage.TYPE_BYTE_GRAY:
				switch(source.getRaster().getDataBuffer().getDataType()) {
				case DataBuffer.TYPE_INT:
					// (byte)-1 reads as 255 unsigned, so byte results are either 0 or 255.
					selectIntsToBytesScalar(((DataBufferInt)source.getRaster().getDataBuffer()).getData(), operator, 127, (byte)0, (byte)-1, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData());
					return;
				default:
					throw new IllegalArgumentException(buildErrorMessage(source, operator, 127, 0, 255, resultMask));
				}
			case BufferedImage.TYPE_BYTE_BINARY: {
				((DataBufferInt)source.getRaster().getDataBuffer()).getData();
				((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData();
				source.getWidth();
				source.getHeight();
				throw new Error("To debug");
			}
			default:
				throw new IllegalArgumentException(buildErrorMessage(source, operator, 127, 0, 255, resultMask));
			}
		// Every branch for a TYPE_CUSTOM source returns or throws before this case is reached.
		case BufferedImage.TYPE_BYTE_GRAY:
			switch(resultMask.getType()) {
			case BufferedImage.TYPE_CUSTOM:
				switch(resultMask.getRaster().getDataBuffer().getDataType()) {
				case DataBuffer.TYPE_INT:
					selectBytesToIntsScalar(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, 127, 0, 255, ((DataBufferInt)resultMask.getRaster().getDataBuffer()).getData());
					return;
				default:
					throw new IllegalArgumentException(buildErrorMessage(source, operator, 127, 0, 255, resultMask));
				}
			case BufferedImage.TYPE_BYTE_GRAY:
				compareBytesToGrayConstant(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, 127, (byte)0, (byte)-1, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData());
				return;
			case BufferedImage.TYPE_USHORT_GRAY:
				// On a 16-bit result the high value is 255 out of 65535, not full scale.
				compareGrayToUShortConst(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, 127, (short)0, (short)255, ((DataBufferUShort)resultMask.getRaster().getDataBuffer()).getData());
				return;
			case BufferedImage.TYPE_BYTE_BINARY:
				// The packed binary result needs the width and height, because each row is padded
				// to a whole byte.
				compareGrayToGrayConstantBinary(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, 127, 0, 255, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight());
				return;
			default: throw new IllegalArgumentException(buildErrorMessage(source, operator, 127, 0, 255, resultMask));
			}
		case BufferedImage.TYPE_USHORT_GRAY:
			switch(resultMask.getType()) {
			case BufferedImage.TYPE_CUSTOM:
				switch(resultMask.getRaster().getDataBuffer().getDataType()) {
				case DataBuffer.TYPE_INT:
					selectUShortsToIntsScalar(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(), operator, 127, 0, 255, ((DataBufferInt)resultMask.getRaster().getDataBuffer()).getData());
					return;
				default:
					throw new IllegalArgumentException(buildErrorMessage(source, operator, 127, 0, 255, resultMask));
				}
			case BufferedImage.TYPE_BYTE_GRAY:
				selectUShortsToBytesScalar(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(), operator, 127, (byte)0, (byte)-1, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData());
				return;
			case BufferedImage.TYPE_USHORT_GRAY:
				// Same 0 and 255 pair as above, written into a USHORT result.
				selectUShortsByComparisonScalar(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(), operator, 127, (short)0, (short)255, ((DataBufferUShort)resultMask.getRaster().getDataBuffer()).getData());
				return;
			case BufferedImage.TYPE_BYTE_BINARY:
				// Same packed-row layout as above: the width and height give the byte stride of
				// each bit row.
				selectUShortsToPackedBitsScalar(((DataBufferUShort)source.getRaster().getDataBuffer()).getData(), operator, 127, 0, 255, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight());
				return;
			default:
				throw new IllegalArgumentException(buildErrorMessage(source, operator, 127, 0, 255, resultMask));
			}
		case BufferedImage.TYPE_BYTE_BINARY:
			switch(resultMask.getType()) {
			case BufferedImage.TYPE_BYTE_GRAY:
				// The binary source is packed, so the width and height are needed to read each
				// pixel's bit.
				expandBitsToBytes(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, 127, 0, 255, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight());
				return;
			case BufferedImage.TYPE_USHORT_GRAY:
				selectPackedBitsToUShorts(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, 127, 0, 255, ((DataBufferUShort)resultMask.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight());
				return;
			case BufferedImage.TYPE_BYTE_BINARY:
				compareBitsToBitsScalar(((DataBufferByte)source.getRaster().getDataBuffer()).getData(), operator, 127, 0, 255, ((DataBufferByte)resultMask.getRaster().getDataBuffer()).getData(), source.getWidth(), source.getHeight());
				return;
			default:
				throw new IllegalArgumentException(buildErrorMessage(source, operator, 127, 0, 255, resultMask));
			}
		default: throw new IllegalArgumentException(buildErrorMessage(source, operator, 127, 0, 255, resultMask));
		}
	}
}
