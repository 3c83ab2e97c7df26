package com.hg.doc;

/**
 * Designer settings.
 */
public class Settings {
    // template the path editor's template tool offers first (a TemplateDialog name)
    public static String defaultTemplate = "箭头";
}
