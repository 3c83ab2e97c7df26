package com.hg.doc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hg.util.DbConnection;
import com.hg.util.HgException;

import java.awt.Color;
import java.awt.Toolkit;
import java.awt.geom.Rectangle2D;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.Test;

public class ModelTest {

    /** A 2x3 table whose first cell spans two columns. */
    static TableData table(SourceModel s) {
        TableData t = new TableData(s);
        t.setGridSize(2, 3);
        for (int i = 0; i < 6; i++) {
            Cell c = new Cell(s);
            c.row = i / 3;
            c.column = i % 3;
            ElementModel.setText(c, "v" + i);
            t.children.add(c);
        }
        Cell first = (Cell) t.children.get(0);
        first.colSpan = 2;
        first.background = Color.YELLOW;
        ElementModel.setText(first, "a<&\"中");
        return t;
    }

    @Test
    public void documentXmlReadsBackEqual() throws Exception {
        Document d = new Document();
        d.scale = 2.0;
        InnerParam p = new InnerParam();
        p.name = "year";
        p.description = "年";
        d.params.add(p);
        DbConnection c = new DbConnection();
        c.name = "db";
        c.url = "jdbc:h2:mem:x";
        d.connections.put(c.name, c);
        DocRowSet r = new DocRowSet();
        r.name = "rs";
        r.connection = "db";
        r.sql = "select * from t where y < ?";
        d.rowsets.put(r.name, r);
        d.properties.put("title", "year");
        Layer layer = new Layer(d);
        layer.children.add(table(d));
        d.layers.add(layer);
        d.elements.add(new StarModel(d));
        String xml = SourceModelXml.toXml(d);
        SourceModel back = SourceModelXml.fromXml(xml);
        assertEquals(xml, SourceModelXml.toXml(back));
        assertEquals(2.0, back.scale, 0);
        assertEquals("year (年)", back.params.get(0).toString());
        assertEquals("jdbc:h2:mem:x", ((DbConnection) back.connections.get("db")).url);
        assertEquals(r.sql, ((DocRowSet) back.rowsets.get("rs")).sql);
        Cell cell = (Cell) ((ElementModel) ((Layer) back.layers.get(0)).children.get(0)).children.get(0);
        assertEquals(2, cell.colSpan);
        assertEquals(Color.YELLOW, cell.background);
        assertEquals("a<&\"中", cell.toString());
        assertSame(back, cell.getContent().source);
        assertTrue(back.elements.get(0) instanceof StarModel);
        try {
            SourceModelXml.fromXml("<doc>");
            fail();
        } catch (HgException e) {
        }
    }

    @Test
    public void everyCellTypeKeepsTheCellsAttributes() throws Exception {
        TableGrid t = (TableGrid) new DocContext().getFocused();
        t.resetSelection();
        ElementModel.setText(t.cells[0][0], "x1");
        t.cells[0][0].setAttribute("fillColor", "#ff0000");
        t.cells[0][0].getContent().background = Color.GREEN;
        for (int i = 0; i < BaseElement.typeNames.length; i++) {
            String type = BaseElement.typeNames[i];
            t.setCellType(type);
            ElementModel m = t.cells[0][0].getContent();
            assertEquals(type.equals("cell") ? "text" : type, m.typeName);
            assertEquals(type, "#ff0000", m.getAttribute("fillColor"));
            assertEquals(type, Color.GREEN, m.background);
            assertEquals(type, "x1", m.getAttribute("text"));
            ShapeModel.toImage(m);
            if (type.equals("freehand")) {
                assertTrue(m.getAttribute("path").endsWith("Z"));
                m.setAttribute("path", "M 100 100 L 600 300"); // drawn larger: fitted into the frame
                Rectangle2D b = m.getShape(null).getBounds2D();
                assertTrue(b.getWidth() > 0 && b.getMaxX() <= m.width && b.getMaxY() <= m.height);
            } else if (type.equals("ornament")) {
                assertTrue(((OrnamentModel) m).imageData.length() > 0);
            } else if (type.equals("svg")) {
                assertTrue(((SvgModel) m).xml.startsWith("<customshape"));
            } else if (type.equals("barcode")) {
                assertEquals("QRCode", m.getAttribute("type"));
            }
        }
        t.setCellType("textfield:password");
        assertEquals("password", ((TextElement) t.cells[0][0].getContent()).inputType);
        assertEquals("x1", ((TextElement) t.cells[0][0].getContent()).defaultText);
    }

    @Test
    public void tableCopyCutPasteThroughClipboard() throws Exception {
        DocContext context = new DocContext();
        TableGrid a = (TableGrid) context.getFocused();
        a.setCellValue(0, 0, "a");
        a.setCellValue(4, 3, "b");
        a.selectAll();
        a.cutSelection();
        assertEquals("", a.cells[4][3].toString());
        Transferable clip = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
        assertEquals("a\t\t\t\n\t\t\t\n\t\t\t\n\t\t\t\n\t\t\tb", clip.getTransferData(DataFlavor.stringFlavor));
        TableGrid b = (TableGrid) BaseElement.create(context, new TableData(context.getDocument()));
        b.pasteClipboard();
        assertEquals(5, b.rowHeights.length);
        assertEquals(4, b.columnWidths.length);
        assertEquals("a", b.cells[0][0].toString());
        assertEquals("b", b.cells[4][3].toString());
    }

    @Test
    public void excelImportKeepsValues() throws Exception {
        File f = File.createTempFile("model", ".xls");
        f.deleteOnExit();
        HSSFWorkbook book = new HSSFWorkbook();
        HSSFSheet sheet = book.createSheet();
        HSSFRow row = sheet.createRow(0);
        row.createCell(0).setCellValue("名称");
        row.createCell(2).setCellValue(12.5);
        sheet.createRow(2).createCell(1).setCellValue(true);
        sheet.addMergedRegion(new CellRangeAddress(0, 1, 0, 1));
        book.createSheet();
        FileOutputStream out = new FileOutputStream(f);
        book.write(out);
        out.close();
        TableData t = ExcelImporter.read(new SourceModel(), f.getPath());
        assertEquals(3, t.rowSizes.split(",").length);
        assertEquals(3, t.columnSizes.split(",").length);
        assertEquals(9, t.children.size());
        Cell first = (Cell) t.children.get(0);
        assertEquals("名称", first.toString());
        assertEquals(2, first.rowSpan);
        assertEquals(2, first.colSpan);
        assertEquals("12.5", t.children.get(2).toString());
        assertEquals("TRUE", t.children.get(7).toString());

        book.setActiveSheet(1);
        book.removeSheetAt(0);
        out = new FileOutputStream(f);
        book.write(out);
        out.close();
        t = ExcelImporter.read(new SourceModel(), f.getPath());
        assertEquals(1, t.children.size());
        assertEquals("", t.children.get(0).toString());
    }
}
