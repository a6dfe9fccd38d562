/*
 * Computes sixteen zone-size texture features from the regions a ParallelQuantizer produces, for a
 * 2D image or a DataVolume. characterizeImage and characterizeVolume first run the inherited
 * quantization with the stored settings, then summarise the quantizer's region list. Each region
 * adds its energy, weighted by rank in mode -1, to sums over angle+1 and offset+1. Those sums are
 * then normalised by the total weight. Priority queues group regions by angle and by offset for
 * the two non-uniformity features. Feature names combine the mode, the quantizer name and a fixed
 * suffix list.
 */
package characterization.textures.statisticalmatrices.cooccurrence2;

import characterization.Characterizer;
import characterization.textures.statisticalmatrices.IndexEnergyComparator;
import characterization.textures.statisticalmatrices.OffsetEnergyComparator;
import characterization.textures.statisticalmatrices.RawIndexEnergyComparator;
import characterization.textures.statisticalmatrices.RawOffsetEnergyComparator;
import characterization.textures.statisticalmatrices.MatrixResult;
import dv.DataVolume;
import imaging.ArrayCompare;

import java.awt.image.BufferedImage;
import java.util.List;
import java.util.PriorityQueue;

import static java.lang.Math.atan;
import static java.lang.Math.sqrt;

public final class FuzzySZM extends FuzzyMatrixBase implements Characterizer {    
    /**
     * Indexed in the same order as featureNames, and overwritten in place on each
     * characterisation.
     */
    private double[] features = new double[16];
    /**
     * The sum of weighted energies from the last computation, which divides every normalised
     * feature; an empty region list leaves it 0, giving NaN results.
     */
    private double total = 0.0;    
    private String[] featureNames = {"SZE", "LZE", "LGZE", "HGZE", "SZLGE", "SZHGE",
        "LZLGE", "LZHGE", "GLNU", "SZNU", "ZPC", "BARYGL", "BARYS", "VARGL", "VARS", "ORIE"};
    
    /**
     * Reuses the mode, quantizer and distance stored earlier, typically through configure.
     */
    @Override
    public final void characterizeImage(final BufferedImage image, final int levels) {
        computeFromImage(image, mode, zoneMatrix, distance, ignoreZeros, levels);
        // Argument 2 selects the getRegions path; the field mode still controls rank weighting.
        computeFeatures(2);
    }
    
    @Override
    public final void characterizeVolume(final DataVolume data, final int levels) {
        computeFromData(data, mode, zoneMatrix, distance, useSums, levels);
        computeFeatures(3);
    }	
 	    
    /**
     * The parameter mode only chooses the source; this.mode decides whether rank weights apply.
     */
    private void computeFeatures(final int mode) {
        final PriorityQueue<ArrayCompare> rows;
        final PriorityQueue<ArrayCompare> columns;		
        double sze = 0.0;
        double lze = 0.0;
        double lgze = 0.0;
        double hgze = 0.0;
        double szlgze = 0.0;
        double szhgze = 0.0;
        double lzlgze = 0.0;
        double lzhgze = 0.0;
        double pc = 0.0;
        double av = 0.0;
        double ah = 0.0;
        double vh = 0.0;
        double vv = 0.0;
        double ref = 1.0;
        
        switch (mode) {
        case 2:
            // The +13 only sets the initial capacity. The GLNU loop below relies on this
            // comparator polling regions with equal angle one after another.
            rows = new PriorityQueue<ArrayCompare>(zoneMatrix.getRegions().size() + 13, new RawIndexEnergyComparator());
            columns = new PriorityQueue<ArrayCompare>(zoneMatrix.getRegions().size() + 13, new RawOffsetEnergyComparator());

            total = 0.0;
            for(ArrayCompare mr: (List<ArrayCompare>) zoneMatrix.getRegions()) {
                rows.add(mr);
                columns.add(mr);
                // mode -1 weights each zone by its membership rank
                if (this.mode == -1)
                    ref = mr.rank;
                // ref stays 1.0 outside mode -1, so only mode -1 weights each zone by its rank.
                final double energy = ref*mr.energy;
                // Angle and offset are shifted by one, so a value of 0 counts as 1. Example: angle
                // 2, offset 3 gives dSqrx 9 and dSqry 16, so this zone adds energy/16 to sze,
                // energy*16 to lze, energy/9 to lgze and energy*144 to lzhgze.
                final int dSqrx = (mr.angle+1)*(mr.angle+1);
                final int dSqry = (mr.offset+1)*(mr.offset+1);

                total += energy;
                sze += energy/ (mr.offset + 1)/(mr.offset + 1);
                lze += energy*dSqry;
                lgze += energy/dSqrx;
                hgze += energy*dSqrx;
                szlgze += energy / dSqrx/(mr.offset + 1)/(mr.offset + 1);
                // The cast avoids integer division; with angle 2 and offset 3, int division would
                // give 3/4 = 0 instead of 0.75.
                final double ratioxy = (double) (mr.angle+1)/(mr.offset + 1);
                szhgze += energy*ratioxy*ratioxy;
                final double ratioyx = (double) (mr.offset+1)/(mr.angle + 1);
                lzlgze += energy*ratioyx*ratioyx;
                lzhgze += energy*dSqrx*dSqry;
                pc += energy*(mr.offset + 1);
                ah += energy*(mr.angle + 1);
                av += energy*(mr.offset + 1);
            }
            features[0] = sze / total;
            features[1] = lze / total;
            features[2] = lgze / total;
            features[3] = hgze / total;
            features[4] = szlgze / total;
            features[5] = szhgze / total;
            features[6] = lzlgze / total;
            features[7] = lzhgze / total;
            // pc and av accumulate the same sum, so ZPC is total divided by the weighted size sum.
            features[10] = total / pc;
            // ah and av become weighted means, and they are reused as centres in the spread and
            // orientation passes.
            ah /= total;
            av /= total;			
            features[11] = ah;
            features[12] = av;

            // Weighted energies are summed over each run of equal angle, and each run sum is
            // squared. Example: energies 2 and 3 at angle 0 and 5 at angle 1 give 25+25 = 50, and
            // with total 10 the feature is 5.
            ref = 0.0;
            double glnu = 0.0;
            while(!rows.isEmpty()) {
                final ArrayCompare mr = rows.poll();
                ref += mr.energy*(this.mode == -1 ? mr.rank : 1);
                // A null peek at the last element flushes the final group.
                if(rows.peek() == null || (rows.peek()).angle != mr.angle){
                    glnu += ref*ref;
                    ref = 0.0;
                }			
            }
            features[8] = glnu / total;

            ref = 0.0;
            double snu = 0.0;
            while(!columns.isEmpty()) {
                final ArrayCompare mr = columns.poll();
                ref += mr.energy*(this.mode == -1 ? mr.rank : 1);
                if(columns.peek() == null || (columns.peek()).offset != mr.offset){
                    snu += ref*ref;
                    ref = 0.0;
                }
            }
            features[9] = snu / total;
            
            // The two queue loops left ref as an accumulator, so it must be reset here; otherwise
            // modes other than -1 would weight every zone by the leftover value.
            ref = 1.0;			
            for(ArrayCompare mr: (List<ArrayCompare>) zoneMatrix.getRegions()) {
                if (this.mode == -1)
                    ref = mr.rank;
                final double energy = ref*mr.energy;
                final double dv = (mr.angle + 1) - ah;
                vv += energy*dv*dv;
                final double dh = (mr.offset + 1) - av;
                vh += energy*dh*dh;
            }
            // Each entry is the square root of the weighted variance around the means ah and av.
            features[13] = sqrt(vv / total);
            features[14] = sqrt(vh / total);
            double varx = 0.0;
            double vary = 0.0;
            double covxy = 0.0;
            for(ArrayCompare mr: (List<ArrayCompare>) zoneMatrix.getRegions()) {
                if (this.mode == -1)
                    ref = mr.rank;
                final double energy = ref*mr.energy;
                covxy += (mr.angle + 1)* (double) (mr.offset+1)*energy;
                varx += (double) (mr.angle + 1)* (double) (mr.angle+1)*energy;
                vary += (double) (mr.offset+1)* (double) (mr.offset+1)*energy;
            }
            // Each variance is E[x²] − mean², and the covariance is E[xy] − mean_x·mean_y.
            vary = vary / total - av*av;
            covxy = covxy / total - ah*av;
            varx = varx / total - ah*ah;
            // lgze is reused as a temporary. atan(2cov/(vary−varx))/2 lies in [−π/4, π/4].
            // Example: varx 1, vary 3, cov 1 gives atan(1)/2 = π/8. Equal variances make the ratio
            // ±Infinity, or NaN when cov is 0.
            lgze = atan(2 * covxy / (vary - varx));
            features[15] = lgze / 2;
            return;
        case 3:
            computeDataFeatures();
            return;
        case 4:
        default:
            // Any argument other than 2 or 3 throws an Error.
            throw new java.lang.Error("Must not occur.");
        }
    }
    
    /**
     * Applies the same formulas as the image path to getDvRegions as MatrixResult entries, with
     * IndexEnergyComparator grouping by angle and OffsetEnergyComparator grouping by offset.
     */
    private void computeDataFeatures() {
        final PriorityQueue<MatrixResult> rows;
        final PriorityQueue<MatrixResult> columns;		
        double sze = 0.0;
        double lze = 0.0;
        double lgze = 0.0;
        double hgze = 0.0;
        double szlgze = 0.0;
        double szhgze = 0.0;
        double lzlgze = 0.0;
        double lzhgze = 0.0;
        double pc = 0.0;
        double av = 0.0;
        double ah = 0.0;
        double vh = 0.0;
        double vv = 0.0;
        double ref = 1.0;
        
        rows = new PriorityQueue<MatrixResult>(zoneMatrix.getDvRegions().size() + 13, new IndexEnergyComparator());
        columns = new PriorityQueue<MatrixResult>(zoneMatrix.getDvRegions().size() + 13, new OffsetEnergyComparator());

        total = 0.0;
        for(MatrixResult mr: (List<MatrixResult>) zoneMatrix.getDvRegions()) {
            rows.add(mr);
            columns.add(mr);
            if (this.mode == -1)
                ref = mr.rank;
            final double energy = ref*mr.energy;
            final int dSqrx = (mr.angle+1)*(mr.angle+1);
            final int dSqry = (mr.offset+1)*(mr.offset+1);

            total += energy;
            sze += energy / (mr.offset + 1)/(mr.offset + 1);
            lze += energy*dSqry;
            lgze += energy / dSqrx;
            hgze += energy*dSqrx;
            szlgze += energy / dSqrx/(mr.offset + 1)/(mr.offset + 1);
            final double ratioxy = (double) (mr.angle+1)/(mr.offset + 1);
            szhgze += energy*ratioxy*ratioxy;
            final double ratioyx = (double) (mr.offset+1)/(mr.angle + 1);
            lzlgze += energy*ratioyx*ratioyx;
            lzhgze += energy*dSqrx*dSqry;
            pc += energy*(mr.offset + 1);
            ah += energy*(mr.angle + 1);
            av += energy*(mr.offset + 1);
        }
        features[0] = sze / total;
        features[1] = lze / total;
        features[2] = lgze / total;
        features[3] = hgze / total;
        features[4] = szlgze / total;
        features[5] = szhgze / total;
        features[6] = lzlgze / total;
        features[7] = lzhgze / total;
        features[10] = total / pc;
        ah /= total;
        av /= total;			
        features[11] = ah;
        features[12] = av;

        ref = 0.0;
        double glnu = 0.0;
        while(!rows.isEmpty()) {
            final MatrixResult mr = rows.poll();
            ref += mr.energy*(this.mode == -1 ? mr.rank : 1);
            if(rows.peek() == null || (rows.peek()).angle != mr.angle){
                glnu += ref*ref;
                ref = 0.0;
            }			
        }
        features[8] = glnu / total;

        ref = 0.0;
        double snu = 0.0;
        while(!columns.isEmpty()) {
            final MatrixResult mr = columns.poll();
            ref += mr.energy*(this.mode == -1 ? mr.rank : 1);
            if(columns.peek() == null || (columns.peek()).offset != mr.offset){
                snu += ref*ref;
                ref = 0.0;
            }
        }
        features[9] = snu / total;
        
        ref = 1.0;
        for(MatrixResult mr: (List<MatrixResult>) zoneMatrix.getDvRegions()) {
            if (this.mode == -1)
                ref = mr.rank;
            final double energy = ref*mr.energy;
            final double dv = (mr.angle + 1) - ah;
            vv += energy*dv*dv;
            final double dh = (mr.offset + 1) - av;
            vh += energy*dh*dh;
        }
        features[13] = sqrt(vv / total);
        features[14] = sqrt(vh / total);
        double varx = 0.0;
        double vary = 0.0;
        double covxy = 0.0;
        for(MatrixResult mr: (List<MatrixResult>) zoneMatrix.getDvRegions()) {
            if (this.mode == -1)
                ref = mr.rank;
            final double energy = ref*mr.energy;
            // Casting the first factor makes the whole product double, so angle×offset×energy is
            // not computed in int.
            covxy += (double) (mr.angle + 1) * (mr.offset + 1) * energy;
            varx += (double) (mr.angle + 1) * (mr.angle + 1) * energy;
            vary += (double) (mr.offset + 1) * (mr.offset + 1) * energy;
        }
        vary = vary / total - av * av;
        covxy = covxy / total - ah*av;
        varx = varx / total - ah*ah;
        lgze = atan(2 * covxy / (vary - varx));
        features[15] = lgze / 2;        
    }
    
    @Override
    public final double[] getFeatures() {return features;}
    
    @Override
    public final double getFeature(final int index) {return features[index];}	

    @Override
    public final String[] getFeatureNames() {
        // If getName returns N, mode -3 yields names such as FuzzySZM_Best_N_SZE. Modes other than
        // -1, -2 and -3 throw, and zoneMatrix must be set.
        String prefix = "FuzzySZM_";
        
        switch(mode) {
            case -1:
                prefix += "All";
                break;
            case -2:
                prefix += "Un";
                break;
            case -3:
                prefix += "Best";
                break;
            default:
                throw new IllegalStateException("Must not occur.");
        }
        
        prefix += "_" + zoneMatrix.getName();

        // This local array shadows the features field and holds only names.
        final String[] features = new String[featureNames.length];
        
        for(int i = 0; i < featureNames.length; i++)
                features[i] = prefix + "_" + featureNames[i];
        
        return features;
    }
}
