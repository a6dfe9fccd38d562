/*
 * Adds a small dialog to ImageJ that makes the other open image windows follow the currently
 * active one. run builds a non-blocking dialog with four buttons, each wired through its own
 * listener back to matchZoom, matchPosition, matchSize or matchRoi on this same instance. Each of
 * those returns at once when ImageJ has no current window; otherwise it reads one property from
 * that window and applies it to the windows returned by getOpenWindows, which keeps one window per
 * distinct title. The dialog, the zoom table and the tolerance are per-instance state shared by
 * these calls.
 */
package app.windows;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.ImageCanvas;
import ij.gui.ImageWindow;
import ij.gui.NonBlockingGenericDialog;
import ij.gui.Roi;
import ij.plugin.PlugIn;

import java.awt.Button;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;

/**
 * Customized ImageJ Window manager.
 */
public final class WindowOrganizer implements PlugIn {

    /**
     * Created together with the instance; run adds its components to this one dialog and shows it,
     * and because the dialog is non-blocking the buttons stay usable while other ImageJ windows
     * are worked with.
     */
    private NonBlockingGenericDialog dialog = new NonBlockingGenericDialog("Window Organizer");

    /**
     * Twenty magnifications in ascending order; matchZoom indexes them as 0 to 19 and picks the
     * first entry above a magnification that matches none of them, so the table must keep exactly
     * this length and order.
     */
    private double[] zoomLevels = new double[]{.031, .042, .062, .083, .125, .167, .25, .333, .5, .75, 1, 1.5, 2, 3, 4, 6, 8, 12, 16, 32};
    
    /**
     * Two magnifications closer than this count as equal, both when deciding whether the current
     * zoom is a listed level and when the zoom loop stops; e.g. 0.0835 matches 0.083 but 0.085
     * does not.
     */
    private double tolerance = 1e-3;
    
    public WindowOrganizer() {

    }

    @Override
    public final void run(String arg) {

        // One vertical box stacks the buttons in a single column in the order zoom, position,
        // size, ROI.
        Box box = Box.createVerticalBox();

        Button buttonZoom = new Button("Same zoom location");
        buttonZoom.setEnabled(true);
        buttonZoom.addActionListener(new ZoomButtonListener(this));

        Button buttonPosition = new Button("Same window position");
        buttonPosition.setEnabled(true);
        buttonPosition.addActionListener(new PositionButtonListener(this));

        Button buttonSize = new Button("Same window dimensions");
        buttonSize.setEnabled(true);
        buttonSize.addActionListener(new SizeButtonListener(this));

        Button buttonRoi = new Button("Same ROI <=> Shift+e");
        buttonRoi.setEnabled(true);
        buttonRoi.addActionListener(new RoiButtonListener(this));

        box.add(buttonZoom);
        box.add(buttonPosition);
        box.add(buttonSize);
        box.add(buttonRoi);
        dialog.add(box);
        
        dialog.addMessage(" ");
        dialog.addMessage(" ");

        dialog.setSize(200, 100);
        // addNotify creates the dialog's native peer before it is shown.
        dialog.addNotify();
        dialog.showDialog();
    }

    /**
     * Takes the active window's magnification and view center as the reference, then for each
     * other listed window picks a target magnification, zooms that canvas step by step until it is
     * within tolerance, moves its view onto the shared center and repaints.
     */
    public final void matchZoom() {

        if ( WindowManager.getCurrentWindow() == null ) {
            return;
        }
        // get every open image window
        List<ImageWindow> openWindows = getOpenWindows();
        // Windows whose titles equal this one ignoring case are skipped below, so a window whose
        // title differs from the active one only in letter case is left untouched even though
        // getOpenWindows lists it.
        String currentTitle = WindowManager.getCurrentWindow().getTitle();

        // zoom/scrolling parameters
        int x, y, width, height, xCenter, yCenter, xNew, yNew;
        double magnification, newMagnification;

        // access current window canvas
        ImagePlus cWindow = WindowManager.getCurrentWindow().getImagePlus();
        ImageCanvas cCanvas = cWindow.getCanvas();
        // The source rectangle is the part of the image, in image pixel coordinates, that the
        // canvas currently shows; its center becomes the point every other window is centered on.
        Rectangle currentBounds = cCanvas.getSrcRect();
        Rectangle bounds;

        // loop on those windows
        for (int i = 0; i < openWindows.size(); i++) {

            if (!openWindows.get(i).getTitle().equalsIgnoreCase(currentTitle)) {
                // read the zoom factor
                magnification = cCanvas.getMagnification();

                // center of the current view
                x = currentBounds.x;
                y = currentBounds.y;
                width = currentBounds.width;
                height = currentBounds.height;
                // Half sizes use >> 1, which floors for these non-negative sizes; e.g. x 100 and
                // width 301 give xCenter 250.
                xCenter = x + (width >> 1);
                yCenter = y + (height >> 1);

                // keep a standard zoom level, otherwise take the next larger one
                if ( Math.abs(magnification - zoomLevels[0]) < tolerance )
                    newMagnification = magnification;
                else if ( Math.abs(magnification - zoomLevels[1]) < tolerance )
                    newMagnification = magnification;
                else if ( Math.abs(magnification - zoomLevels[2]) < tolerance )
                    newMagnification = magnification;
                else if ( Math.abs(magnification - zoomLevels[3]) < tolerance )
                    newMagnification = magnification;
                else if ( Math.abs(magnification - zoomLevels[4]) < tolerance )
                    newMagnification = magnification;
                else if ( Math.abs(magnification - zoomLevels[5]) < tolerance )
                    newMagnification = magnification;
                else if ( Math.abs(magnification - zoomLevels[6]) < tolerance )
                    newMagnification = magnification;
                else if ( Math.abs(magnification - zoomLevels[7]) < tolerance )
                    newMagnification = magnification;
                else if ( Math.abs(magnification - zoomLevels[8]) < tolerance )
                    newMagnification = magnification;
                else if ( Math.abs(magnification - zoomLevels[9]) < tolerance )
                    newMagnification = magnification;
                else if ( Math.abs(magnification - zoomLevels[10]) < tolerance )
                    newMagnification = magnification;
                else if ( Math.abs(magnification - zoomLevels[11]) < tolerance )
                    newMagnification = magnification;
                else if ( Math.abs(magnification - zoomLevels[12]) < tolerance )
                    newMagnification = magnification;
                else if ( Math.abs(magnification - zoomLevels[13]) < tolerance )
                    newMagnification = magnification;
                else if ( Math.abs(magnification - zoomLevels[14]) < tolerance )
                    newMagnification = magnification;
                else if ( Math.abs(magnification - zoomLevels[15]) < tolerance )
                    newMagnification = magnification;
                else if ( Math.abs(magnification - zoomLevels[16]) < tolerance )
                    newMagnification = magnification;
                else if ( Math.abs(magnification - zoomLevels[17]) < tolerance )
                    newMagnification = magnification;
                else if ( Math.abs(magnification - zoomLevels[18]) < tolerance )
                    newMagnification = magnification;
                else if ( Math.abs(magnification - zoomLevels[19]) < tolerance )
                    newMagnification = magnification;
                else if ( magnification < zoomLevels[0] )
                    newMagnification = zoomLevels[0];
                else if ( magnification < zoomLevels[1] )
                    newMagnification = zoomLevels[1];
                else if ( magnification < zoomLevels[2] )
                    newMagnification = zoomLevels[2];
                else if ( magnification < zoomLevels[3] )
                    newMagnification = zoomLevels[3];
                else if ( magnification < zoomLevels[4] )
                    newMagnification = zoomLevels[4];
                else if ( magnification < zoomLevels[5] )
                    newMagnification = zoomLevels[5];
                else if ( magnification < zoomLevels[6] )
                    newMagnification = zoomLevels[6];
                else if ( magnification < zoomLevels[7] )
                    newMagnification = zoomLevels[7];
                else if ( magnification < zoomLevels[8] )
                    newMagnification = zoomLevels[8];
                else if ( magnification < zoomLevels[9] )
                    newMagnification = zoomLevels[9];
                else if ( magnification < zoomLevels[10] )
                    newMagnification = zoomLevels[10];
                else if ( magnification < zoomLevels[11] )
                    newMagnification = zoomLevels[11];
                else if ( magnification < zoomLevels[12] )
                    newMagnification = zoomLevels[12];
                else if ( magnification < zoomLevels[13] )
                    newMagnification = zoomLevels[13];
                else if ( magnification < zoomLevels[14] )
                    newMagnification = zoomLevels[14];
                else if ( magnification < zoomLevels[15] )
                    newMagnification = zoomLevels[15];
                else if ( magnification < zoomLevels[16] )
                    newMagnification = zoomLevels[16];
                else if ( magnification < zoomLevels[17] )
                    newMagnification = zoomLevels[17];
                else if ( magnification < zoomLevels[18] )
                    newMagnification = zoomLevels[18];
                else
                    newMagnification = zoomLevels[19];
    
                // At this point a magnification of 0.6 has become 0.75, 0.0625 has stayed as it is
                // because it lies within tolerance of 0.062, 0.02 has been raised to 0.031, and 40
                // has been lowered to 32, since the final else takes the last entry for anything
                // not below 16 and not near a listed level.
                ImagePlus iPlus = openWindows.get(i).getImagePlus();
                ImageCanvas canvas = iPlus.getCanvas();
                // The loop ends only once the canvas lands within tolerance of the target, so it
                // relies on each zoomIn or zoomOut step moving the canvas through values that come
                // within tolerance of the entries in zoomLevels.
                while ( Math .abs(canvas.getMagnification() - newMagnification) > tolerance ) {
                    // Zooming in is anchored at the screen position of the shared center, while
                    // zooming out is anchored at the middle of the window; the re-centering that
                    // follows moves the view to the shared center in both cases.
                    if ( canvas.getMagnification() < newMagnification )
                        canvas.zoomIn(canvas.screenX(xCenter), canvas.screenY(yCenter));
                    else {
                        canvas.zoomOut(openWindows.get(i).getWidth() >> 1, openWindows.get(i).getHeight() >> 1);
                    }
                }
                
                // After any zoom steps, the source rectangle is shifted so its center
                // matches the shared center.
                {
                
                    // finetune the position
                    bounds = canvas.getSrcRect();
                    // Example of the shift: a target view of width 200 and height 100 with shared
                    // center (250, 180) gets x 150 and y 130.
                    xNew = bounds.x + (bounds.width >> 1);
                    yNew = bounds.y + (bounds.height >> 1);

                    if (xNew != xCenter || yNew != yCenter) {
                        bounds.x = xCenter - (bounds.width >> 1);
                        bounds.y = yCenter - (bounds.height >> 1);
                    }
                }
                
                // Repaints so the new magnification and view position show on screen.
                iPlus.repaintWindow();

            }
        }
    }

    /**
     * Places every listed window, the active one included, at the active window's screen location,
     * so they end up stacked with their top-left corners aligned.
     */
    public final void matchPosition() {

        // access current window
        if ( WindowManager.getCurrentWindow() == null ) {
            return;
        }
        // getLocationOnScreen needs the window to be showing; AWT throws
        // IllegalComponentStateException otherwise.
        Point position = WindowManager.getCurrentWindow().getLocationOnScreen();
        int x = position.x;
        int y = position.y;

        // get every open image window
        List<ImageWindow> openWindows = getOpenWindows();

        // loop on those windows
        for (int i = 0; i < openWindows.size(); i++) {
            openWindows.get(i).setLocation(x, y);
        }
    }

    /**
     * Gives every listed window, the active one included, the active window's outer size;
     * Dimension holds int fields, so the casts of its double getters lose nothing.
     */
    public final void matchSize() {

        // access current window
        if (WindowManager.getCurrentWindow() == null) {
            return;
        }
        Dimension size = WindowManager.getCurrentWindow().getSize();
        int width = (int) size.getWidth();
        int height = (int) size.getHeight();

        // get every open image window
        List<ImageWindow> openWindows = getOpenWindows();

        // loop on those windows
        for (int i = 0; i < openWindows.size(); i++) {
            openWindows.get(i).setSize(width, height);
        }
    }

    /**
     * Copies the active image's ROI onto each other listed image; when the active image has no ROI
     * nothing changes, so ROIs already on other images are kept rather than cleared.
     */
    public final void matchRoi() {

        if (WindowManager.getCurrentWindow() == null) {
            return;
        }
        // get every open image window
        List<ImageWindow> openWindows = getOpenWindows();
        String title = WindowManager.getCurrentWindow().getTitle();

        // loop on those windows
        ImagePlus iPlus = WindowManager.getCurrentWindow().getImagePlus();
        ImagePlus thatImage;
        for (int i = 0; i < openWindows.size(); i++) {
            if (!openWindows.get(i).getTitle().equalsIgnoreCase(title)) {
                Roi roi = iPlus.getRoi();
                if (roi != null) {
                    thatImage = openWindows.get(i).getImagePlus();
                    // The old ROI is removed first, and the new one is a clone, so each image owns
                    // its own ROI object and editing one later does not move the others.
                    thatImage.killRoi();
                    thatImage.deleteRoi();
                    thatImage.setRoi((Roi) roi.clone(), true);
                }
            }
        }
    }

    /**
     * Lists the open image windows, one per distinct title.
     */
    private static List<ImageWindow> getOpenWindows() {

        // Walks the ImageJ ID list in order and keeps the first window seen for each title;
        // containsTitle compares titles case-sensitively.
        int idList[] = WindowManager.getIDList();
        List<String> titles = new ArrayList<String>(13);
        List<ImageWindow> windows = new ArrayList<ImageWindow>(13);
        for (int i = 0; i < idList.length; i++) {
            if (!containsTitle(titles, WindowManager.getImage(idList[i]).getWindow().getTitle())) {
                titles.add(WindowManager.getImage(idList[i]).getWindow().getTitle());
                windows.add(WindowManager.getImage(idList[i]).getWindow());
            }
        }
        titles.clear();
        return windows;
    }

    /**
     * Linear scan with String.equals, so s must be non-null and the check is case-sensitive; with
     * n windows getOpenWindows makes on the order of n squared comparisons.
     */
    private static boolean containsTitle(List<String> list, String s) {
        Iterator<String> i = list.iterator();
        while (i.hasNext()) {
            if (s.equals(i.next()))
            {
                return true;
            }
        }
        return false;
    }
}
