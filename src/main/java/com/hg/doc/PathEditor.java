/*
 * Provides a Swing canvas and modal dialog for editing vector path data: the text is parsed into
 * shapes, broken into one list of PathNode per subpath, edited with mouse and keyboard, and
 * written back. Every edit changes the node lists and then calls rebuildPaths, which regenerates
 * the drawable shapes and the segment midpoints that painting and hit testing read. mousePressed
 * records what was hit in hitState and hitTarget, mouseDragged acts on that target step by step,
 * and mouseReleased either snaps the result to a 10-pixel grid, when snapping is on, or adds a new
 * shape. The static edit method builds the toolbar around one editor and returns the result only
 * on OK.
 */
package com.hg.doc;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

import com.hg.swing.InputDialogs;

public class PathEditor extends JComponent implements MouseListener, MouseMotionListener, KeyListener {
    
    // node lists, one per subpath
    public ArrayList polylines = new ArrayList();
    /**
     * Owner for the dialogs this editor opens and, for the image tool, the source of the text and
     * font settings.
     */
    private DocContext frame;

    /**
     * Kept index-aligned with polylines: rebuildPaths adds exactly one shape per node list, so
     * index i in either list refers to the same subpath.
     */
    public ArrayList paths = new ArrayList(); // shapes built from the node lists
    /**
     * The insert index is the position in the node list at which a new node lands between the
     * segment's two endpoints; entries exist only for straight segments.
     */
    public ArrayList midpoints = new ArrayList(); // {polyline index, x, y, insert index} of segment midpoints
    private static int handleSize = 3; // half size of a node handle
    /**
     * Set by setMode; while it is not TOOL_SELECT, mouse releases add freehand nodes or new shapes
     * instead of editing.
     */
    private int toolMode = TOOL_SELECT;
    public static final int TOOL_SELECT = 0;
    public static final int TOOL_FREEHAND = 1;
    public static final int TOOL_ELLIPSE = 2;
    public static final int TOOL_RECT = 3;
    public static final int TOOL_POLYGON = 4;
    public static final int TOOL_TEMPLATE = 5;
    public static final int TOOL_IMAGE = 6;
    
    /**
     * dragStart is the press point, moved to the current point after each select-mode drag step
     * that has a hit target, so drags apply per-step deltas; dragEnd is the latest drag or release
     * point.
     */
    private Point dragStart, dragEnd;
    
    public ArrayList selectedNodes = new ArrayList(); // multiselection, marquee selection
    /**
     * Result of the last hit test in mousePressed; it decides what mouseDragged moves, what
     * mouseReleased snaps, and which of the delete, close and control actions apply.
     */
    private int hitState = HIT_NONE;
    public static int HIT_NONE = 0;
    public static int HIT_PATH = 1;
    public static int HIT_NODE = 2;
    public static int HIT_MIDPOINT = 3;
    public static int HIT_ROTATE = 4;
    public static int HIT_HANDLE_TL = 5;
    public static int HIT_HANDLE_TR = 6;
    public static int HIT_HANDLE_BL = 7;
    public static int HIT_HANDLE_BR = 8;
    /**
     * An Integer path index when hitState is HIT_PATH, the hit midpoint array when it is
     * HIT_MIDPOINT; other states leave it unchanged.
     */
    public Object hitTarget = null;
    
    /**
     * Index of the path showing the bounding box and handles; set only by a path hit and reset to
     * -1 by setPathData and deleteSelected, so it survives clicks on nodes or on empty space.
     */
    private int selectedPath = -1;
    /**
     * Remembered between template drags so the dialog opens on the last accepted template.
     */
    private String templateName = Settings.defaultTemplate;
    // free hand tool
    private ArrayList currentPolyline = new ArrayList();
    /**
     * Time of the last freehand node; drags add a node only after more than 250 ms.
     * currentPolyline above is null whenever no freehand line is being drawn.
     */
    private long lastPointTime = System.currentTimeMillis();

    /**
     * Point for the blue crosshair; null hides it. Drawing tools set it on every move, drags set
     * it too, and a release clears it.
     */
    private Point hoverPoint = null;
    
    private Rectangle selectionRect; // marquee selection
    public com.hg.swing.StatusLabel coordLabel;
    /**
     * Starts true, matching the checked state of the dialog's snap checkbox.
     */
    private boolean snapToGrid = true;
    private AbstractButton selectButton; // the dialog's 选择, pressed again by a right click
    

    /**
     * The 2000 by 2000 preferred size matches the extent of the grid drawn in paintComponent, so a
     * surrounding scroll pane can reach the whole drawing area.
     */
    public PathEditor(DocContext frame) {
        this.frame = frame;
        addMouseListener(this);
        addMouseMotionListener(this);
        addKeyListener(this);
        setFocusable(true);
        setPreferredSize(new Dimension(2000, 2000));
    }
    
    /**
     * Writes one ShapeIO fragment per entry in paths, in list order, separated by single spaces.
     */
    public String getPathData() {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < paths.size(); i++) {
            if (i > 0)
                out.append(" ");
            Shape shape = (Shape)paths.get(i);
            out.append(ShapeIO.toPathData(shape));
        }
        return out.toString();
    }
    
    /**
     * Replaces every node list with the subpaths of the parsed data and clears the path selection;
     * the shapes are rebuilt and repainted before it returns.
     */
    public void setPathData(String path) {
        Shape shape = ShapeIO.parsePathData(path);
        polylines.clear();
        Rectangle2D bounds = shape.getBounds2D();
        // When any part lies left of or above the origin, the whole shape is shifted so its bounds
        // start at exactly (0, 0): bounds at x 5, y -3 move by (-5, +3). Data already non-negative
        // is kept as is.
        if (bounds.getX() < 0 || bounds.getY() < 0) {
            AffineTransform transform = new AffineTransform();
            transform.translate(-bounds.getX(), - bounds.getY());
            shape = transform.createTransformedShape(shape);
        }
        addShape(shape);
        rebuildPaths();
        selectedPath = -1;
        hitState = HIT_NONE;
    }
    
    // convert shapes into polylines and add it to polylines
    private void addShape(Shape shape) {
        if (shape == null)
            return;
        polylines.addAll(toPolylines(shape));
    }
    
    /*
     * node encoding:
     *   one list of PathNodes per subpath
     *     line: one node
     *     quad: one control node + one point
     *     cubic: two control nodes + one point
     *   a closed subpath marks its last node
     */
    private ArrayList toPolylines(Shape shape) {
        // Coordinates are copied into fresh nodes, so editing the returned lists never changes the
        // shape; each moveTo starts a new list.
        ArrayList polylines = new ArrayList();
        ArrayList currentPolyline = null;
        
        for (PathIterator iterator = shape.getPathIterator(null); !iterator.isDone(); iterator.next()) {
            double[] coords = new double[6];
            switch (iterator.currentSegment(coords)) {
                case PathIterator.SEG_MOVETO:
                    currentPolyline = new ArrayList();
                    polylines.add(currentPolyline);
                    currentPolyline.add(new PathNode(coords[0], coords[1]));
                    break;
                case PathIterator.SEG_LINETO:
                    currentPolyline.add(new PathNode(coords[0], coords[1]));
                    break;
                case PathIterator.SEG_QUADTO:
                    currentPolyline.add(new PathNode(coords[0], coords[1], true));
                    currentPolyline.add(new PathNode(coords[2], coords[3]));
                    break;
                case PathIterator.SEG_CUBICTO:
                    currentPolyline.add(new PathNode(coords[0], coords[1], true));
                    currentPolyline.add(new PathNode(coords[2], coords[3], true));
                    currentPolyline.add(new PathNode(coords[4], coords[5]));
                    break;
                // Closing only flags the current last node; no node is added for the return to the
                // start point.
                case PathIterator.SEG_CLOSE:
                    ((PathNode)currentPolyline.get(currentPolyline.size() - 1)).closesPath = true;
                    break;
            }
        }
        return polylines;
    }

    /**
     * Reads each node list in groups: two curve-flagged nodes start a cubic ending on the node
     * after them, a lone curve node starts a quad ending on the next node, and an unflagged node
     * is a line end. Example: unflagged A, B, C gives moveTo A, lineTo B, lineTo C with midpoints
     * (A+B)/2 at insert index 1 and (B+C)/2 at index 2. Curve segments get no midpoints.
     */
    public void rebuildPaths() {
        paths.clear();
        midpoints.clear();
        // newNode carries the previous endpoint from step to step; oldNode is read only for
        // midpoints, which never occur at j == 0, so the dummy start value is never used.
        PathNode oldNode, newNode = new PathNode(0, 0);
        // iterate over every polyline
        for (int i = 0; i < polylines.size(); i++) {
            Shape shape = new GeneralPath();
            ArrayList polyline = (ArrayList) polylines.get(i);
            // iterate over every node
            for (int j = 0; j < polyline.size(); j++) {
                oldNode = newNode;
                newNode = (PathNode) polyline.get(j);
                if (j == 0)
                    ((GeneralPath)shape).moveTo((float)newNode.x, (float)newNode.y);
                else if (polyline.size() - j == 1) {
                    // The final node is always drawn as a straight segment end, even when flagged
                    // as a control node.
                    midpoints.add(new double[] {  i, (newNode.x + oldNode.x) / 2, (newNode.y + oldNode.y) / 2, j });
                    ((GeneralPath)shape).lineTo((float)newNode.x, (float)newNode.y);
                } else if (polyline.size() - j == 2){
                    // Two nodes left: both are consumed here and the loop ends, so nothing reads
                    // past the end of the list.
                    PathNode nextNode = (PathNode) polyline.get(j + 1);
                    if (newNode.curve)
                        ((GeneralPath)shape).quadTo((float)newNode.x, (float)newNode.y, (float)nextNode.x, (float)nextNode.y);
                    else {
                        midpoints.add(new double[] {  i, (newNode.x + oldNode.x) / 2, (newNode.y + oldNode.y) / 2, j });
                        ((GeneralPath)shape).lineTo((float)newNode.x, (float)newNode.y);
                        midpoints.add(new double[] {  i, (nextNode.x + newNode.x) / 2, (nextNode.y + newNode.y) / 2, j + 1 });
                        ((GeneralPath)shape).lineTo((float)nextNode.x, (float)nextNode.y);
                    }
                    newNode = nextNode;
                    // the last node has been consumed
                    break;
                } else if (polyline.size() - j >= 3){
                    // Three or more left: look ahead two nodes to choose between cubic, quad and
                    // line.
                    PathNode nextNode = (PathNode) polyline.get(j + 1);
                    PathNode nextNextNode = (PathNode) polyline.get(j + 2);
                    if (newNode.curve && nextNode.curve){
                        ((GeneralPath)shape).curveTo((float)newNode.x, (float)newNode.y, (float)nextNode.x, (float)nextNode.y, (float)nextNextNode.x, (float)nextNextNode.y);
                        newNode = nextNextNode;
                        // Together with the loop's own increment this moves j past both controls
                        // and the endpoint.
                        j += 2;
                    } else if (newNode.curve) {
                        ((GeneralPath)shape).quadTo((float)newNode.x, (float)newNode.y, (float)nextNode.x, (float)nextNode.y);
                        newNode = nextNode;
                        // Together with the loop increment this skips the control node and the
                        // quad's endpoint.
                        j++;
                    } else {
                        midpoints.add(new double[] {  i, (newNode.x + oldNode.x) / 2, (newNode.y + oldNode.y) / 2, j });
                        ((GeneralPath)shape).lineTo((float)newNode.x, (float)newNode.y);
                    }
                }
            }
            // close the path when its last node is marked
            if (polyline.size() > 0 && ((PathNode)polyline.get(polyline.size() - 1)).closesPath)
                ((GeneralPath)shape).closePath();
            // Adding even an empty shape for an empty node list keeps paths aligned with
            // polylines.
            paths.add(shape);
        }
        repaint();
    }


    /**
     * Paints in layers: white background, filled union of all paths, grid, crosshair, rulers,
     * selection box and handles, path outlines, node and midpoint handles, selection highlight and
     * the dashed rubber band; later layers draw over earlier ones.
     */
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, getWidth(),getHeight());
        // paths
        GeneralPath finalPath = new GeneralPath();
        // Appending with connect false keeps each subpath separate inside one fill, which uses the
        // new GeneralPath's default non-zero winding rule.
        for (int i = 0; i < paths.size(); i++)
            finalPath.append((Shape)paths.get(i), false);
        g2.setColor(Color.LIGHT_GRAY);
        g2.fill(finalPath);
        
        // grid
        g2.setColor(new Color(230, 230, 230));
        Rectangle visibleRect = getVisibleRect();
        // Light grid lines every 10 pixels from 10 to 1990, drawn only where they fall inside the
        // visible rectangle.
        for (int y = 1; y < 200; y++)
            if (y * 10 >= visibleRect.y && y * 10 < visibleRect.y + visibleRect.height)
               g2.drawLine(0, y * 10, 2000, y * 10);
        for (int x = 1; x < 200; x++)
            if (x * 10 >= visibleRect.x && x * 10 < visibleRect.x + visibleRect.width)
                g2.drawLine(x * 10, 0, x * 10, 2000);
        if (hoverPoint != null) {
            g2.setColor(Color.BLUE);
            // snapPoint changes hoverPoint in place, so with snapping on the crosshair sits on the
            // grid point a release at this spot would snap to.
            snapPoint(hoverPoint);
            g2.drawLine(0, hoverPoint.y, 2000, hoverPoint.y);
            g2.drawLine(hoverPoint.x, 0, hoverPoint.x, 2000);
        }

        g2.setColor(Color.black);
        // Ruler labels every 50 pixels, placed at the visible left and top edges so they stay in
        // view while scrolling.
        for (int y = 1; y < 40; y++) {
            if (y * 50 >= visibleRect.y && y * 50 < visibleRect.y + visibleRect.height) {
                g2.drawString(String.valueOf(y * 50), visibleRect.x + 10, y * 50 + 5);
                g2.drawLine(0, y * 50, 10, y * 50);
            }
            if (y * 50 >= visibleRect.x && y * 50 < visibleRect.x + visibleRect.width) {
                g2.drawString(String.valueOf(y * 50), y * 50 - 10, visibleRect.y + 20);
                g2.drawLine(y * 50, 0, y * 50, 10);
            }
        }
        
        // The orange outline uses the path's true bounds; the handles use a box grown around it,
        // the same box mousePressed tests against.
        if (selectedPath >= 0 && selectedPath < paths.size()) {
            Shape path = (Shape)paths.get(selectedPath);
            Rectangle boundingBox = path.getBounds();
            g2.setColor(Color.ORANGE);
            g2.draw(boundingBox);
            
            // With handleSize 3 the box grows by 6 pixels on every side, and each handle is a 6 by
            // 6 square centred on one of its corners.
            boundingBox.setBounds(boundingBox.x - handleSize * 2, boundingBox.y - handleSize * 2, boundingBox.width + handleSize * 4, boundingBox.height + handleSize * 4);
            g2.fill(new Rectangle(boundingBox.x - handleSize, boundingBox.y - handleSize, handleSize * 2, handleSize * 2));
            g2.fill(new Rectangle(boundingBox.x + boundingBox.width - handleSize, boundingBox.y - handleSize, handleSize * 2, handleSize * 2));
            g2.fill(new Rectangle(boundingBox.x - handleSize, boundingBox.y + boundingBox.height - handleSize, handleSize * 2, handleSize * 2));
            g2.fill(new Rectangle(boundingBox.x + boundingBox.width - handleSize, boundingBox.y + boundingBox.height - handleSize, handleSize * 2, handleSize * 2));
            g2.setColor(Color.RED);
            // The red square at the top centre is the rotate handle.
            g2.fill(new Rectangle(boundingBox.x + boundingBox.width / 2 - handleSize, boundingBox.y - handleSize, handleSize * 2, handleSize * 2));
        }        
    
        // paths
        g2.setColor(Color.black);
        for (int i = 0; i < paths.size(); i++)
            g2.draw((Shape)paths.get(i));
        
        // node handles
        for (int i = 0; i < polylines.size(); i++) {
            // Every node, control nodes included, gets a black handle square.
            ArrayList polyline = (ArrayList)polylines.get(i);
            for (int j = 0; j < polyline.size(); j++) {
               PathNode node = (PathNode) polyline.get(j);
               g2.draw(new Rectangle2D.Double(node.x - handleSize, node.y - handleSize, handleSize * 2, handleSize * 2));
            }
        }
        g2.setColor(Color.CYAN);
        // Cyan squares mark straight-segment midpoints, where dragging inserts a node.
        for (int i = 0; i < midpoints.size(); i++) {
            double[] coords = (double[]) midpoints.get(i);
            g2.draw(new Rectangle2D.Double(coords[1] - handleSize, coords[2] - handleSize, handleSize * 2, handleSize * 2));
        }
        // selection highlight
        g2.setColor(Color.GREEN);
        // Green overlays: the selected nodes, or the outline of the hit path.
        if (hitState == HIT_NODE) {
            for (int i = 0; i < selectedNodes.size(); i++) {
                PathNode node = (PathNode)selectedNodes.get(i);
                g2.draw(new Rectangle2D.Double(node.x - handleSize, node.y - handleSize, handleSize * 2, handleSize * 2));
            }
        } else if (hitState == HIT_PATH) {
            g2.draw((Shape)paths.get(((Integer)hitTarget).intValue()));
        }

        // marquee selection
        g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 0, new float[]{4f}, 0));
        // The dashed stroke set above affects only the rubber band, since nothing is drawn after
        // it.
        if (selectionRect != null)
            g2.draw(selectionRect);

    }
    
    /**
     * Any freehand line in progress ends, so the next freehand release starts a new node list.
     */
    public void setMode(int mode) {
        toolMode = mode;
        if (toolMode != TOOL_SELECT) {
            setCursor(PageView.crossCursor);
        } else {
            hoverPoint = null;
            setCursor(Cursor.getDefaultCursor());
        }
        currentPolyline = null;
    }

    public void mouseClicked(MouseEvent e) {
    }


    /**
     * Sets or clears the control flag on every selected node, which changes how rebuildPaths
     * groups them into curves; acts only while nodes are the hit target.
     */
    public void setSelectedControl(boolean controlSet) {
        if (hitState == HIT_NODE) {
            for (int i = 0; i < selectedNodes.size(); ++i) {
                ((PathNode) selectedNodes.get(i)).curve = controlSet;
            }
            rebuildPaths();
        }
    }

    /**
     * Sets the close flag on the last node of the hit path; does nothing unless a path was hit.
     */
    public void setPathClosed(boolean closePath) {
        if (hitState == HIT_PATH) {
            ArrayList polyline = (ArrayList)polylines.get(((Integer)hitTarget).intValue());
            PathNode lastNode = (PathNode)polyline.get(polyline.size() - 1);
            lastNode.closesPath = closePath;
            rebuildPaths();
        }
        
    }

    /**
     * Deletes the selected nodes, or the whole hit path, then clears every kind of selection
     * including the path box.
     */
    public void deleteSelected() {
        if (hitState == HIT_NODE) {
            for (int i = 0; i < polylines.size(); i++) {
                ArrayList polyline = (ArrayList)polylines.get(i);
                for (int j = 0; j < selectedNodes.size(); j++) {
                    // ArrayList.remove(Object) drops the first element equal to the selected node;
                    // lists not holding it are left unchanged.
                    polyline.remove(selectedNodes.get(j));
                }
            }
            rebuildPaths();
        } else if (hitState == HIT_PATH) {
            // Later lists move down one index, which is why selectedPath and hitState are reset
            // below.
            polylines.remove(((Integer)hitTarget).intValue());
            rebuildPaths();
        }
        selectedPath = -1;
        selectedNodes.clear();
        hitState = HIT_NONE;
    }

    /*
     * Hit testing order: nodes, segment midpoints, handles of the
     * selected path, paths. A right click returns to the select tool.
     */
    public void mousePressed(MouseEvent e) {
        // A right press only switches back to the select tool and marks its toolbar button;
        // nothing is hit-tested.
        if (e.getButton() == MouseEvent.BUTTON3) {
            setMode(TOOL_SELECT);
            if (selectButton != null)
                selectButton.setSelected(true);
            return;
        }
        // Focus is needed for keyPressed to receive key events.
        requestFocus();
        dragStart = e.getPoint();

        // nodes
        for (int i = 0; i < polylines.size(); i++) {
            ArrayList polyline = (ArrayList)polylines.get(i);
            for (int j = 0; j < polyline.size(); j++) {
                PathNode node = (PathNode)(polyline.get(j));
                // A node is hit within plus or minus handleSize pixels on each axis; the first
                // match wins and replaces any marquee selection with that one node.
                if (node.x - handleSize <= dragStart.x && node.x + handleSize >= dragStart.x && node.y - handleSize <= dragStart.y && node.y + handleSize >= dragStart.y) {
                    selectedNodes.clear();
                    selectedNodes.add(node);
                    hitState = HIT_NODE;
                    return;
                }
            }
        }

        // The midpoint array is kept so a following drag can insert a node at its stored index.
        for (int i = 0; i < midpoints.size(); i++) {
            double[] midpoint = (double[])(midpoints.get(i));
            if (midpoint[1] - handleSize <= dragStart.x && midpoint[1] + handleSize >= dragStart.x && midpoint[2] - handleSize <= dragStart.y && midpoint[2] + handleSize >= dragStart.y) {
                hitState = HIT_MIDPOINT;
                hitTarget = midpoint;
                return;
            }
        }
        
        // rotate, scaling handles
        if (selectedPath >= 0) {
            // Same enlarged box as drawn in paintComponent; the four corners are tested before the
            // top-centre rotate handle.
            Rectangle r = ((Shape)paths.get(selectedPath)).getBounds();
            r.setBounds(r.x - handleSize * 2, r.y - handleSize * 2, r.width + handleSize * 4, r.height + handleSize * 4);
            if (r.x - handleSize <= dragStart.x && r.x + handleSize >= dragStart.x && r.y - handleSize <= dragStart.y && r.y + handleSize >= dragStart.y) {
                hitState = HIT_HANDLE_TL;
                return;
            } else if (r.x + r.width - handleSize <= dragStart.x && r.x + r.width + handleSize >= dragStart.x && r.y - handleSize <= dragStart.y && r.y + handleSize >= dragStart.y) {
                hitState = HIT_HANDLE_TR;
                return;
            } else if (r.x - handleSize <= dragStart.x && r.x + handleSize >= dragStart.x && r.y + r.height - handleSize <= dragStart.y && r.y + r.height + handleSize >= dragStart.y) {
                hitState = HIT_HANDLE_BL;
                return;
            } else if (r.x + r.width - handleSize <= dragStart.x && r.x + r.width + handleSize >= dragStart.x && r.y + r.height - handleSize <= dragStart.y && r.y + r.height + handleSize >= dragStart.y) {
                hitState = HIT_HANDLE_BR;
                return;
            } else if (r.x + r.width / 2 - handleSize <= dragStart.x && r.x + r.width / 2 + handleSize >= dragStart.x && r.y - handleSize <= dragStart.y && r.y + handleSize >= dragStart.y) {
                hitState = HIT_ROTATE;
                return;
            }
        }

        // paths
        for (int i = 0; i < paths.size(); i++) {
            // contains tests the interior, so a path is hit only inside the area it encloses; the
            // lowest index wins.
            GeneralPath path = (GeneralPath)paths.get(i);
            if (path.contains(dragStart)) {
                    hitState = HIT_PATH;
                    hitTarget = new Integer(i);
                    selectedPath = i;
                    return;
            }
        }
        // A miss keeps selectedNodes and selectedPath: a plain click then restores HIT_NODE on
        // release, while a drag starts a marquee that replaces the node selection.
        hitState = HIT_NONE;
        repaint();
    }
    
    /**
     * Rounds the point in place to the nearest grid crossing when snapping is on.
     */
    private void snapPoint(Point point) {
        if (!snapToGrid || point == null)
            return;
        
        point.x = snapValue(point.x);
        point.y = snapValue(point.y);
    }

    private void snapNode(PathNode node) {
        if (!snapToGrid || node == null)
            return;
        
        node.x = snapValue((int)node.x);
        node.y = snapValue((int)node.y);
    }

    /**
     * Rounds to the nearest multiple of 10 with halves going up: 23 gives 20 + 0 = 20, 25 gives 20
     * + 10 = 30, 27 gives 20 + 10 = 30.
     */
    private int snapValue(int value) {
        return (int)(value / 10 * 10 + Math.round( (value % 10) / 10.0 ) * 10);
    }
    /**
     * In select mode this snaps whatever was moved and rebuilds; with a drawing tool it adds a
     * node or a shape built from the drag.
     */
    public void mouseReleased(MouseEvent e) {
        hoverPoint = null;
        // A double click with the freehand tool closes the line being drawn and ends it.
        if (toolMode == TOOL_FREEHAND && e.getClickCount() == 2) {
            // close path
            PathNode lastNode = (PathNode) currentPolyline.get(currentPolyline.size() - 1);
            lastNode.closesPath = true;
            currentPolyline = null;
            rebuildPaths();
            return;
        }

        // Both endpoints are snapped before use, so new shapes start and end on grid points when
        // snapping is on.
        selectionRect = null;
        dragEnd = e.getPoint();
        snapPoint(dragStart);
        snapPoint(dragEnd);
        if (toolMode == TOOL_SELECT) {
            // A click on empty space while nodes are selected returns to the node selection.
            if (hitState == HIT_NONE && selectedNodes.size() > 0)
                hitState = HIT_NODE;
            if (hitState == HIT_NODE) {
                for (int i = 0; i < selectedNodes.size(); ++i) {
                    snapNode((PathNode)selectedNodes.get(i));
                }
                rebuildPaths();
                return;
            }
            // After a rotate or resize, every node of the selected path is snapped, control points
            // included.
            if (hitState == HIT_ROTATE
                || hitState == HIT_HANDLE_TL 
                || hitState == HIT_HANDLE_TR 
                || hitState == HIT_HANDLE_BL 
                || hitState == HIT_HANDLE_BR) {
                ArrayList polyline = (ArrayList) polylines.get(selectedPath);
                for (int i = 0; i < polyline.size(); ++i) {
                    snapNode((PathNode) polyline.get(i));
                }
                rebuildPaths();
                return;
            }
            if (hitState == HIT_PATH) {
                ArrayList polyline = (ArrayList)polylines.get(((Integer)hitTarget).intValue());
                for (int i = 0; i < polyline.size(); ++i) {
                    snapNode((PathNode) polyline.get(i));
                }
                rebuildPaths();
                return;
            }
            repaint();
        } else {
            // a new shape
            Rectangle dragArea = new Rectangle(dragStart.x < dragEnd.x ? dragStart.x : dragEnd.x, dragStart.y < dragEnd.y ? dragStart.y : dragEnd.y, Math.abs(dragStart.x - dragEnd.x), Math.abs(dragStart.y - dragEnd.y));
            // A drag that did not move makes no shape, except for freehand, where each click adds
            // a node.
            if (toolMode != TOOL_FREEHAND && dragArea.width == 0 && dragArea.getHeight() == 0)
                return;
            // The first release creates the node list; later releases append to it until setMode
            // or a double click ends it.
            if (toolMode == TOOL_FREEHAND) {
                if (currentPolyline == null) {
                    currentPolyline = new ArrayList();
                    polylines.add(currentPolyline);
                }
                PathNode newNode = new PathNode(dragEnd.x, dragEnd.y);
                // Holding Control marks the node as a control point for a curve.
                if (e.isControlDown())
                    newNode.curve = true;
                currentPolyline.add(newNode);
                lastPointTime = System.currentTimeMillis();
                rebuildPaths();
                if (e.getButton() == MouseEvent.BUTTON3)
                    currentPolyline = null;
            } else if (toolMode == TOOL_ELLIPSE) {
                addShape(new Ellipse2D.Double(dragArea.x, dragArea.y, dragArea.getWidth(), dragArea.getHeight()));
                rebuildPaths();
            } else if (toolMode == TOOL_RECT) {
                addShape(dragArea);
                rebuildPaths();
            } else if (toolMode == TOOL_POLYGON) {
                // A negative answer adds nothing; answers from 0 to 2 become a triangle.
                int n = InputDialogs.askInt(frame, "多边形点数", 3);
                if (n >= 0) {
                    if (n < 3)
                        n = 3;
                    Shape shape = new GeneralPath();
                    // Vertices lie on the unit circle starting at the top (-90 degrees, as y grows
                    // downward); even counts start half a step later so an edge, not a vertex, is
                    // on top. For n = 4 the corners are at -45, 45, 135 and 225 degrees.
                    double angle_start = -90.0d;
                    if (n % 2 == 0)
                        angle_start += 180.0d / n;
                    ((GeneralPath)shape).moveTo((float)Math.cos(Math.toRadians(angle_start)), (float)Math.sin(Math.toRadians(angle_start)));
                    // The last step, i = n, returns to the start angle, so the vertices end where
                    // they began.
                    for (int i = 1; i <= n; i++) {
                        double angle = 360.0d / n * i + angle_start;
                        ((GeneralPath)shape).lineTo((float)Math.cos(Math.toRadians(angle)), (float)Math.sin(Math.toRadians(angle)));
                    }
                    ((GeneralPath)shape).closePath();
                    // fit
                    AffineTransform transform = new AffineTransform();
                    Rectangle2D bounds = shape.getBounds2D();
                    transform = new AffineTransform();
                    // Scales the polygon's bounds to the drag size, then moves the bounds' corner
                    // to the origin and from there to the press point.
                    transform.scale(dragArea.width / bounds.getWidth(), dragArea.height / bounds.getHeight());
                    shape = transform.createTransformedShape(shape);
                    // move to origin
                    transform = new AffineTransform();
                    bounds = shape.getBounds2D();
                    transform.translate(-bounds.getX(), -bounds.getY());
                    shape = transform.createTransformedShape(shape);
                    // move to start point
                    transform = new AffineTransform();
                    // The shape is placed with its top-left corner at the snapped press point.
                    transform.translate(dragStart.x, dragStart.y);
                    shape = transform.createTransformedShape(shape);
                    addShape(shape);
                    rebuildPaths();
                }
            } else if (toolMode == TOOL_TEMPLATE){
                // The chosen template is drawn into dragArea only when the dialog reports
                // accepted.
                TemplateDialog templateDialog = new TemplateDialog(frame);
                templateDialog.templateBox.setVisible(true);
                templateDialog.templateBox.setSelectedItem(templateName);
                templateDialog.setVisible(true);
                if (templateDialog.accepted) {
                    templateName = templateDialog.templateBox.getSelectedItem().toString();
                    Shape shape = templateDialog.toShape(dragArea);
                    addShape(shape);
                    rebuildPaths();
                }
            } else if (toolMode == TOOL_IMAGE){
                // Renders the frame's text in black on white with its font settings, traces the
                // image into path data and fits that into the drag the same way as the polygon.
                String text = frame.getTextSource().getText();
                if (text != null) {
                    BufferedImage image = ShapeIO.renderImage(frame.getFontSource().getFontSettings(), null, text, Color.BLACK, Color.WHITE, false);
                    String path = ImageTracer.trace(frame, image);
                    if (path != null) {
                        // fit
                        Shape shape = ShapeIO.parsePathData(path);
                        AffineTransform transform = new AffineTransform();
                        Rectangle2D bounds = shape.getBounds2D();
                        transform = new AffineTransform();
                        transform.scale(dragArea.width / bounds.getWidth(), dragArea.height / bounds.getHeight());
                        shape = transform.createTransformedShape(shape);
                        // move to origin
                        transform = new AffineTransform();
                        bounds = shape.getBounds2D();
                        transform.translate(-bounds.getX(), -bounds.getY());
                        shape = transform.createTransformedShape(shape);
                        // move to start point
                        transform = new AffineTransform();
                        transform.translate(dragStart.x, dragStart.y);
                        shape = transform.createTransformedShape(shape);
                        addShape(shape);
                        rebuildPaths();
                    }
                }
            }
        }
    }

    public void mouseEntered(MouseEvent e) {
    }


    public void mouseExited(MouseEvent e) {
    }


    /**
     * Select-mode drags apply deltas since the previous event: dragStart is moved to the current
     * point at the end of each step that has a hit target.
     */
    public void mouseDragged(MouseEvent e) {
        hoverPoint = e.getPoint();
        if (coordLabel != null) {
            Point point = e.getPoint();
            coordLabel.setText(new StringBuffer(String.valueOf(point.x)).append(",").append(point.y).toString());
        }
        if (toolMode == TOOL_SELECT) {
            dragEnd = e.getPoint();
            if (hitState == HIT_NODE) {
                for (int i = 0; i < selectedNodes.size(); i++) {
                    PathNode node = (PathNode) selectedNodes.get(i);
                    // Moves every selected node by the step delta; snapping waits until release.
                    node.x += dragEnd.x - dragStart.x;
                    node.y += dragEnd.y - dragStart.y;
                }
                rebuildPaths();
            } else if (hitState == HIT_ROTATE)
                rotateSelected();
            else if (hitState == HIT_HANDLE_TL)
                resizeSelected(HIT_HANDLE_TL);
            else if (hitState == HIT_HANDLE_TR)
                resizeSelected(HIT_HANDLE_TR);
            else if (hitState == HIT_HANDLE_BL)
                resizeSelected(HIT_HANDLE_BL);
            else if (hitState == HIT_HANDLE_BR)
                resizeSelected(HIT_HANDLE_BR);
            else if (hitState == HIT_PATH) {
                if (selectedPath >= 0 && selectedPath < paths.size()) {
                    // While a path is dragged the crosshair follows the top-left corner of its
                    // bounds.
                    hoverPoint = ((Shape)paths.get(selectedPath)).getBounds().getLocation();
                }
                ArrayList polyline = (ArrayList)polylines.get(((Integer)hitTarget).intValue());
                for (int i = 0; i < polyline.size(); i++) {
                    PathNode node = (PathNode) polyline.get(i);
                    node.x += dragEnd.x - dragStart.x;
                    node.y += dragEnd.y - dragStart.y;
                }
                rebuildPaths();
            } else if (hitState == HIT_MIDPOINT) {
                // add node
                double[] pointVal = (double[])hitTarget;
                // The new node starts at the midpoint plus the distance dragged so far and goes in
                // at the stored index, between the segment's two nodes; the state then becomes a
                // node drag, so later steps move the new node.
                PathNode newNode = new PathNode(pointVal[1] + dragEnd.x - dragStart.x, pointVal[2] + dragEnd.y - dragStart.y);
                ArrayList polyline = (ArrayList)(polylines.get((int)pointVal[0]));
                polyline.add((int)pointVal[3], newNode);
                rebuildPaths();
                selectedNodes.clear();
                selectedNodes.add(newNode);
                hitState = HIT_NODE;
            } else if (hitState == HIT_NONE) {
                // Marquee: the rectangle spans from the fixed press point to the pointer, and the
                // node selection is recomputed from scratch on each step.
                selectionRect = new Rectangle(dragStart.x < dragEnd.x ? dragStart.x : dragEnd.x, dragStart.y < dragEnd.y ? dragStart.y : dragEnd.y, Math.abs(dragStart.x - dragEnd.x), Math.abs(dragStart.y - dragEnd.y));
                selectedNodes.clear();
                for (int i = 0; i < polylines.size(); i++) {
                    ArrayList polyline = (ArrayList)polylines.get(i);
                    for (int j = 0; j < polyline.size(); j++) {
                        PathNode node = (PathNode) polyline.get(j);
                        if (selectionRect.contains(node.x, node.y))
                            selectedNodes.add(node);
                    }
                }
                hoverPoint = null;
                repaint();
            }
            // HIT_NONE keeps dragStart fixed so the marquee corner stays at the press point.
            if (hitState != HIT_NONE)
                dragStart = e.getPoint();
            
        } else if (toolMode == TOOL_FREEHAND) {
            if (currentPolyline == null)
                return;
            // Samples the pointer at most once per 250 ms and skips a sample at the last node's
            // exact position.
            if (System.currentTimeMillis() - lastPointTime > 250) {
                lastPointTime = System.currentTimeMillis();
                PathNode lastNode = (PathNode) currentPolyline.get(currentPolyline.size() - 1);
                if (lastNode.x == e.getX() && lastNode.y == e.getY())
                    return;
                PathNode newNode = new PathNode(e.getX(), e.getY());
                // Sampled nodes are flagged as controls, so rebuildPaths draws the stroke as
                // smooth curves; they are not snapped.
                newNode.curve = true;
                currentPolyline.add(newNode);
                rebuildPaths();
            }
        } else {
            // Other drawing tools show the drag area as a rubber band until release.
            dragEnd = e.getPoint();
            selectionRect = new Rectangle(dragStart.x < dragEnd.x ? dragStart.x : dragEnd.x, dragStart.y < dragEnd.y ? dragStart.y : dragEnd.y, Math.abs(dragStart.x - dragEnd.x), Math.abs(dragStart.y - dragEnd.y));
            repaint();
        } 
    }


    /**
     * Rotates the selected path about the centre of its integer bounds by the angle the pointer
     * swept since the last step, then rebuilds its node list from the rotated shape.
     */
    private void rotateSelected() {
        GeneralPath path = (GeneralPath)paths.get(selectedPath);
        Rectangle2D bounds = path.getBounds();
        Shape shape = path;
        AffineTransform transform = new AffineTransform();
        // The angle is the change in atan2(dy, dx) measured from the centre.
        transform.rotate(Math.atan2(dragEnd.y - bounds.getCenterY(), dragEnd.x - bounds.getCenterX()) - Math.atan2(dragStart.y - bounds.getCenterY(), dragStart.x - bounds.getCenterX()), bounds.getCenterX(), bounds.getCenterY());
        shape = transform.createTransformedShape(shape);
        
        ArrayList polyline = (ArrayList)polylines.get(selectedPath);
        polyline.clear();
        // Only the first subpath of the rotated shape is kept, and toPolylines reassigns the curve
        // and close flags from the segment types.
        polyline.addAll((ArrayList)toPolylines(shape).get(0));
        // The next step measures its angle from this point.
        dragStart = dragEnd;
        rebuildPaths();
    }
    
    /**
     * The selected shape is converted back to nodes first, so the list holds just its first
     * subpath and flags follow its segments. Reversing keeps each curve's controls between its
     * endpoints: A, c1, c2, B becomes B, c2, c1, A.
     */
    public void reversePath() {
        if (selectedPath < 0 || selectedPath >= paths.size())
            return;
        GeneralPath path = (GeneralPath)paths.get(selectedPath);
        ArrayList polyline = (ArrayList)toPolylines(path).get(0);
        ArrayList reverse = new ArrayList();
        for (int i = polyline.size() - 1; i >= 0; i--)
            reverse.add(polyline.get(i));
        // the close flag stays on the last node
        ((PathNode)reverse.get(reverse.size() - 1)).closesPath = ((PathNode)reverse.get(0)).closesPath;
        ((PathNode)reverse.get(0)).closesPath = false;
        ArrayList currPolyl = (ArrayList)polylines.get(selectedPath);
        currPolyl.clear();
        currPolyl.addAll(reverse);
        rebuildPaths();
    }
    
    /**
     * Scales the selected path about its bounds by the handle's step delta: tx and ty shift the
     * top-left corner, and w and h are added to the bounds size in the divisor of the scale
     * factor.
     */
    private void resizeSelected(int handle) {
        double tx = 0;
        double ty = 0;
        double w = 0; 
        double h = 0;
        if (handle == HIT_HANDLE_TL) {
            tx = dragEnd.x - dragStart.x;
            ty = dragEnd.y - dragStart.y;
            w = tx;
            h = ty;
        } else if (handle == HIT_HANDLE_TR) {
            ty = dragEnd.y - dragStart.y;
            w = dragStart.x - dragEnd.x;
            h = dragEnd.y - dragStart.y;
        } else if (handle == HIT_HANDLE_BL) {
            tx = dragEnd.x - dragStart.x;
            w = dragEnd.x - dragStart.x;
            h = dragStart.y - dragEnd.y;
        } else if (handle == HIT_HANDLE_BR) {
            w = dragStart.x - dragEnd.x;
            h = dragStart.y - dragEnd.y;
        }
        // Snapping dragEnd after the deltas are taken only changes where the next step measures
        // from, through dragStart = dragEnd below.
        snapPoint(dragEnd);
        GeneralPath path = (GeneralPath)paths.get(selectedPath);
        Rectangle2D bounds = path.getBounds2D();
        tx += bounds.getX();
        ty += bounds.getY();
        Shape shape = path;
        AffineTransform transform = new AffineTransform();
        // Moving to the origin first keeps the scaling from also shifting the shape.
        transform.translate(-bounds.getX(), -bounds.getY());
        shape = transform.createTransformedShape(shape);
        
        transform = new AffineTransform();
        // Factor = width / (width + w). Dragging the bottom-right handle 10 pixels right gives w =
        // -10, so a 100-wide path scales by 100 / 90 to about 111; dragging the top-left handle 10
        // right gives tx = w = 10, so the width becomes about 90.9 and the left edge moves 10
        // right.
        transform.scale(bounds.getWidth() / (bounds.getWidth() + w), bounds.getHeight() / (bounds.getHeight() + h));
        shape = transform.createTransformedShape(shape);
        
        transform = new AffineTransform();
        transform.translate(tx, ty);
        shape = transform.createTransformedShape(shape);
        ArrayList polyline = (ArrayList)polylines.get(selectedPath);
        polyline.clear();
        polyline.addAll((ArrayList)toPolylines(shape).get(0));
        dragStart = dragEnd;
        rebuildPaths();
    }

    /**
     * Shows the pointer coordinates; drawing tools also track the pointer with the crosshair.
     */
    public void mouseMoved(MouseEvent e) {
        if (coordLabel != null) {
            Point point = e.getPoint();
            coordLabel.setText(new StringBuffer(String.valueOf(point.x)).append(",").append(point.y).toString());
        }
        if (toolMode != TOOL_SELECT) {
            hoverPoint = e.getPoint();
            repaint();
        }
    }

    public void keyTyped(KeyEvent e) {
    }


    /**
     * Delete removes the current node or path selection through deleteSelected.
     */
    public void keyPressed(KeyEvent e) {
        if (e.getKeyChar() == KeyEvent.VK_DELETE)
            deleteSelected();
    }


    public void keyReleased(KeyEvent e) {
    }

    /**
     * Affects only later snapping; nodes already placed keep their positions.
     */
    public void setSnapToGrid(boolean snap) {
        snapToGrid = snap;
    }

    /**
     * Edits pathData in a modal dialog: the tools, snap, path buttons, the pointer position and
     * OK/Cancel. Returns the new path data on OK, null on Cancel.
     */
    public static String edit(DocContext frame, String pathData) {
        // Uses a fresh editor per call; because setPathData shifts data that reaches negative
        // coordinates, the returned data stays in that shifted space.
        final PathEditor editor = new PathEditor(frame);
        editor.setPathData(pathData);
        final JDialog dialog = new JDialog(frame, "编辑路径", true);
        // A one-element array lets the anonymous listener record OK, since local variables it
        // captures must be final.
        final boolean[] accepted = new boolean[1];
        // buttons 0 to 6 are the tools, in TOOL_ order
        String[] names = { "选择", "手绘", "椭圆", "矩形", "多边形", "模板", "图像", "对齐网格", "反转", "闭合", "控制点", "删除", "确定", "取消" };
        ActionListener l = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                AbstractButton b = (AbstractButton) e.getSource();
                // Each button's action command is its index in names, so one listener dispatches
                // all of them.
                int i = Integer.parseInt(b.getActionCommand());
                if (i <= TOOL_IMAGE)
                    editor.setMode(i);
                else if (i == 7)
                    editor.setSnapToGrid(b.isSelected());
                else if (i == 8)
                    editor.reversePath();
                else if (i == 9 && editor.hitState == HIT_PATH) {
                    // close and control switch the state of the selected path or nodes
                    ArrayList polyline = (ArrayList) editor.polylines.get(((Integer) editor.hitTarget).intValue());
                    // Buttons 9 and 10 toggle: the close flag from the hit path's last node, and
                    // the control flag of all selected nodes from the first one's current value.
                    editor.setPathClosed(!((PathNode) polyline.get(polyline.size() - 1)).closesPath);
                } else if (i == 10 && editor.selectedNodes.size() > 0)
                    editor.setSelectedControl(!((PathNode) editor.selectedNodes.get(0)).curve);
                else if (i == 11)
                    editor.deleteSelected();
                else if (i >= 12) {
                    // 12 is OK and 13 Cancel; either disposes the dialog and lets edit return.
                    accepted[0] = i == 12;
                    dialog.dispose();
                }
            }
        };
        JToolBar bar = new JToolBar();
        bar.setFloatable(false);
        JPanel okPanel = new JPanel();
        ButtonGroup tools = new ButtonGroup();
        for (int i = 0; i < names.length; i++) {
            // Index 7 is a checkbox that starts checked, 0 to 6 are toggle buttons with only 0
            // pressed at first, and the rest are plain buttons.
            AbstractButton b = i == 7 ? new JCheckBox(names[i], true) : i <= TOOL_IMAGE ? (AbstractButton) new JToggleButton(names[i], i == 0) : new JButton(names[i]);
            b.setActionCommand(String.valueOf(i));
            b.addActionListener(l);
            // the editor keeps the focus, so the Delete key reaches it
            b.setFocusable(false);
            // The button group keeps at most one tool pressed.
            if (i <= TOOL_IMAGE)
                tools.add(b);
            // Buttons 0 to 11 go on the toolbar in order, so component 0 of the bar is the select
            // button; 12 and 13 go next to the coordinate label.
            if (i < 12)
                bar.add(b);
            else
                okPanel.add(b);
        }
        // Lets a right click in the editor press the select button too.
        editor.selectButton = (AbstractButton) bar.getComponent(TOOL_SELECT);
        editor.coordLabel = new com.hg.swing.StatusLabel();
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(editor.coordLabel, BorderLayout.CENTER);
        bottom.add(okPanel, BorderLayout.EAST);
        dialog.getContentPane().add(bar, BorderLayout.NORTH);
        // The scroll pane uses the editor's 2000 by 2000 preferred size.
        dialog.getContentPane().add(new JScrollPane(editor), BorderLayout.CENTER);
        dialog.getContentPane().add(bottom, BorderLayout.SOUTH);
        dialog.setSize(800, 600);
        dialog.setLocationRelativeTo(frame);
        // The dialog is modal, so this call returns only after OK or Cancel disposes it or the
        // window is closed; closing the window leaves accepted false and acts as Cancel.
        dialog.setVisible(true);
        return accepted[0] ? editor.getPathData() : null;
    }
}
