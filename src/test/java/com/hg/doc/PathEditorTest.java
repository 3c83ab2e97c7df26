/*
 * Drives a path editor with synthetic mouse and key events and checks the shapes and path data it
 * builds. The tests cover drawing with each tool, grid snapping, moving and inserting nodes,
 * turning a node into a curve control, rotating and resizing by handles, reversing and closing a
 * path, the modal edit dialog, curve node flags and tracing a document window's text. Dialogs a
 * tool opens are answered beforehand by a timer from EventThread.answer.
 */
package com.hg.doc;

import static org.junit.Assert.*;

import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JToggleButton;
import javax.swing.Timer;
import javax.swing.UIManager;

import org.junit.Test;

public class PathEditorTest {
    /**
     * JUnit makes a new test instance for each method, so each test starts with an empty editor
     * that has no document window.
     */
    private PathEditor ed = new PathEditor(null);

    private void mouse(int id, int x, int y, int count) {
        // A button-1 event with no modifiers, dispatched so the editor's own listeners handle it.
        ed.dispatchEvent(new MouseEvent(ed, id, 0, 0, x, y, count, false, MouseEvent.BUTTON1));
    }

    private void drag(int x0, int y0, int x1, int y1) {
        mouse(MouseEvent.MOUSE_PRESSED, x0, y0, 1);
        mouse(MouseEvent.MOUSE_DRAGGED, x1, y1, 1);
        mouse(MouseEvent.MOUSE_RELEASED, x1, y1, 1);
    }

    private void click(int x, int y, int count) {
        mouse(MouseEvent.MOUSE_PRESSED, x, y, count);
        mouse(MouseEvent.MOUSE_RELEASED, x, y, count);
    }

    private Rectangle2D bounds(int i) {
        return ((Shape) ed.paths.get(i)).getBounds2D();
    }

    private PathNode node(int path, int i) {
        return (PathNode) ((ArrayList) ed.polylines.get(path)).get(i);
    }

    private static void answer(String text, String button) {
        EventThread.answer(null, text == null ? new String[0] : new String[] {text}, button);
    }

    @Test
    public void testDrawRectEllipseFreehand() {
        ed.setMode(PathEditor.TOOL_RECT);
        drag(12, 25, 98, 61); // snapped to the grid of 10, a half up
        ed.setMode(PathEditor.TOOL_ELLIPSE);
        drag(100, 100, 200, 150);
        ed.setMode(PathEditor.TOOL_FREEHAND);
        click(10, 300, 1);
        click(100, 300, 1);
        click(50, 380, 1);
        // The double click at the last point ends the shape; the expected data shows it adds no
        // extra node.
        click(50, 380, 2);
        // On the grid, 12, 25 became 10, 30 and 98, 61 became 100, 60.
        assertEquals("M 10 30 L 100 30 L 100 60 L 10 60 L 10 30 Z", ShapeIO.toPathData((Shape) ed.paths.get(0)));
        assertEquals(new Rectangle2D.Double(100, 100, 100, 50), bounds(1));
        assertTrue(ShapeIO.toPathData((Shape) ed.paths.get(1)).indexOf(" C ") > 0);
        assertEquals("M 10 300 L 100 300 L 50 380 Z", ShapeIO.toPathData((Shape) ed.paths.get(2)));
    }

    @Test
    public void testPolygonAskedAndFitted() {
        ed.setMode(PathEditor.TOOL_POLYGON);
        // Cancelling the corner count dialog makes the next drag add nothing.
        answer(null, UIManager.getString("OptionPane.cancelButtonText"));
        drag(100, 100, 200, 180);
        assertEquals(0, ed.paths.size());
        answer("5", UIManager.getString("OptionPane.okButtonText"));
        drag(100, 100, 200, 180);
        // The test expects one node more than the five corners typed.
        assertEquals(6, ((ArrayList) ed.polylines.get(0)).size());
        Rectangle2D b = bounds(0);
        assertEquals(100, b.getX(), 0.01);
        assertEquals(100, b.getY(), 0.01);
        assertEquals(100, b.getWidth(), 0.01);
        // Fitted into the drag's box: 200 - 100 wide and 180 - 100 high.
        assertEquals(80, b.getHeight(), 0.01);
        assertEquals(150, node(0, 0).x, 0.01); // the first corner is on top
    }

    @Test
    public void testTemplate() {
        ed.setMode(PathEditor.TOOL_TEMPLATE);
        answer(null, "确定");
        drag(50, 50, 150, 100);
        assertEquals(new Rectangle2D.Double(50, 50, 100, 50), bounds(0));
    }

    @Test
    public void testMoveNodeMidpointControlDelete() {
        ed.setPathData("M 100 100 L 200 100 L 200 200 Z");
        // The corner at 200, 200 moves to 223, 207, which snaps to 220, 210.
        drag(200, 200, 223, 207);
        // Dragging the midpoint of the top edge inserts a new node there, snapped from y 81 to 80.
        drag(150, 100, 150, 81);
        assertEquals("M 100 100 L 150 80 L 200 100 L 220 210 Z", ed.getPathData());
        click(150, 80, 1);
        ed.setSelectedControl(true);
        // The selected node becomes the control point of a quadratic curve.
        assertEquals("M 100 100 Q 150 80 200 100 L 220 210 Z", ed.getPathData());
        ed.keyPressed(new KeyEvent(ed, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, (char) KeyEvent.VK_DELETE));
        assertEquals("M 100 100 L 200 100 L 220 210 Z", ed.getPathData());
        // This click falls inside the shape and selects the whole path, which deleteSelected then
        // removes.
        click(180, 130, 1);
        ed.deleteSelected();
        assertEquals("", ed.getPathData());
    }

    @Test
    public void testRotateResizeReverseClose() {
        // Snapping is off, so handle drags move by exact pixel amounts.
        ed.setSnapToGrid(false);
        ed.setPathData("M 100 100 L 200 100 L 200 200 L 100 200 Z");
        click(150, 150, 1);
        drag(150, 94, 94, 150); // rotate handle to the left: a quarter turn anticlockwise
        assertEquals(100, node(0, 0).x, 0.001);
        // About the centre 150, 150 the quarter turn takes the first node from 100, 100 to 100,
        // 200.
        assertEquals(200, node(0, 0).y, 0.001);
        drag(206, 206, 216, 206); // bottom right handle
        assertEquals(100, bounds(0).getX(), 0.001);
        assertEquals(111.11, bounds(0).getWidth(), 0.01); // old width * old / (old - 10)
        assertEquals(100, bounds(0).getHeight(), 0.001);
        ed.setPathData("M 0 0 L 50 0 L 50 50 Z");
        click(40, 10, 1);
        // Reversing keeps the path closed but runs its nodes in opposite order.
        ed.reversePath();
        assertEquals("M 50 50 L 50 0 L 0 0 Z", ed.getPathData());
        ed.setPathData("M 0 0 L 50 0 L 50 50");
        click(50, 0, 1);
        click(40, 10, 1);
        ed.setPathClosed(true);
        assertEquals("M 0 0 L 50 0 L 50 50 Z", ed.getPathData());
    }

    @Test
    public void testEditDialog() {
        answer(null, "确定");
        // Relative lowercase commands come back absolute, with the h and v lines written as L.
        assertEquals("M 0 0 L 50 0 L 50 50 Z", PathEditor.edit(null, "m0,0 h50 v50 z"));
        answer(null, "取消");
        assertNull(PathEditor.edit(null, "M 0 0 L 50 0"));
        // a path broken off in a command opens with what came before; a right click presses 选择
        final boolean[] selectPressed = new boolean[1];
        // The timer acts inside the modal dialog that edit opens and waits on until it closes.
        final Timer timer = new Timer(100, null);
        timer.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JDialog d = EventThread.dialog();
                if (d != null) {
                    timer.stop();
                    // The toggle buttons are taken to be in the order of the tool constants, so
                    // each constant indexes its own button.
                    ArrayList tools = EventThread.all(d, JToggleButton.class);
                    ((JToggleButton) tools.get(PathEditor.TOOL_RECT)).doClick();
                    PathEditor p = (PathEditor) EventThread.all(d, PathEditor.class).get(0);
                    p.dispatchEvent(new MouseEvent(p, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3));
                    selectPressed[0] = ((JToggleButton) tools.get(PathEditor.TOOL_SELECT)).isSelected();
                    answer(null, "确定");
                }
            }
        });
        timer.start();
        assertEquals("M 10 10", PathEditor.edit(null, "M 10 10 L 20 Z"));
        assertTrue(selectPressed[0]);
    }

    @Test
    public void testCurveNodes() {
        ed.setPathData("M 0 0 Q 10 0 10 10 C 10 20 0 20 0 10 L 5 5 Z");
        // One flag per node: the Q control and both C controls are curve nodes, the points on the
        // path are not.
        boolean[] curve = { false, true, false, true, true, false, false };
        for (int i = 0; i < curve.length; i++)
            assertEquals(curve[i], node(0, i).curve);
        assertTrue(node(0, 6).closesPath);
        assertEquals(1, ed.midpoints.size()); // the one straight segment
        assertEquals("M 0 0 Q 10 0 10 10 C 10 20 0 20 0 10 L 5 5 Z", ed.getPathData());
    }

    @Test
    public void testSnapping() {
        ed.setMode(PathEditor.TOOL_RECT);
        ed.setSnapToGrid(false);
        drag(24, 25, 127, 44);
        // Without snapping the rectangle keeps the exact drag corners: 127 - 24 by 44 - 25.
        assertEquals(new Rectangle2D.Double(24, 25, 103, 19), bounds(0));
    }

    @Test
    public void testImageTracesTheText() {
        // Needs a real document window, whose text the image tool traces.
        DocContext frame = new DocContext();
        ed = new PathEditor(frame);
        ed.setMode(PathEditor.TOOL_IMAGE);
        drag(100, 100, 200, 150); // no text: nothing dark to trace
        assertEquals(0, ed.paths.size());
        frame.getTextSource().setText("I");
        drag(100, 100, 200, 150); // the text's dark pixels, fitted into the drag
        // The test expects the trace of "I" to fill the drag's rectangle.
        assertEquals("M 100 100 L 200 100 L 200 150 L 100 150 Z", ed.getPathData());
        frame.dispose();
    }
}
