package com.hg.util;

/**
 * Tells whether an optional library is on the class path: "poi" (Excel import) or "zxing"
 * (barcodes).
 */
public class Libraries {

    public static void load(String name) throws HgException {
        // Any other name is taken as the class name itself.
        String cls = name;
        if (name.equals("poi")) {
            cls = "org.apache.poi.hssf.usermodel.HSSFWorkbook";
        } else if (name.equals("zxing")) {
            cls = "com.google.zxing.MultiFormatWriter";
        }
        try {
            Class.forName(cls);
        } catch (Throwable e) {
            throw new HgException("找不到库 " + name, e);
        }
    }

    public static boolean isAvailable(String name) {
        try {
            load(name);
            return true;
        } catch (HgException e) {
            return false;
        }
    }
}
