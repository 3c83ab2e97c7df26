/*
 * Wraps one form field of a page in a Swing component chosen by its type string. It keeps the
 * field's page rectangle, so the same item can be placed on screen, written out as a text command,
 * or drawn with Graphics2D for printing and images. The value passes through getValue and setValue
 * as a string: a checkbox maps to "true" or "", and the text types to their text.
 */
package com.hg.jpd;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

/** A form item of a page: text, textarea or checkbox (value "true" when checked, else "") */
public class Item
{
    /**
     * Point size used for the component's font and again in paint, where it also sets the baseline
     * offset and the line pitch of FONT_SIZE + 3.
     */
    static final int FONT_SIZE = 12;

    String type;
    String name;
    Rectangle bounds;
    boolean required;
    boolean enabled = true;

    private JComponent comp;

    public Item(String type, String name, Rectangle bounds, boolean required, String value)
    {
        this.type = type;
        this.name = name;
        this.bounds = bounds;
        this.required = required;

        // Any type other than "checkbox" or "textarea" becomes a single-line text field.
        if(type.equals("checkbox"))
        {
            comp = new JCheckBox();
            comp.setOpaque(false);
        }
        else if(type.equals("textarea"))
        {
            JTextArea area = new JTextArea();
            area.setLineWrap(true);
            area.setBorder(BorderFactory.createLineBorder(Color.gray));
            comp = area;
        }
        else
        {
            comp = new JTextField();
        }

        // The component is placed by the same bounds that paint and toCommand use.
        comp.setBounds(bounds);
        comp.setFont(new Font("SansSerif", Font.PLAIN, FONT_SIZE));

        // This runs last because setValue needs comp in place and branches on its class.
        setValue(value);
    }

    public JComponent getComp()
    {
        return comp;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        if(comp instanceof JCheckBox)
        {
            return ((JCheckBox)comp).isSelected() ? "true" : "";
        }

        // Both text types extend JTextComponent, so this cast holds for every item that is not a
        // checkbox.
        return ((JTextComponent)comp).getText();
    }

    public void setValue(String value)
    {
        if(comp instanceof JCheckBox)
        {
            ((JCheckBox)comp).setSelected("true".equals(value));
        }
        else
        {
            // a value set in code leaves the caret, so the view does not scroll to the item
            DefaultCaret caret = (DefaultCaret)((JTextComponent)comp).getCaret();
            caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
            ((JTextComponent)comp).setText(value);
            // Restoring the normal policy lets the caret follow the user's later edits again.
            caret.setUpdatePolicy(DefaultCaret.UPDATE_WHEN_ON_EDT);
        }
    }

    /** the page command of this item */
    String toCommand()
    {
        // The fields come in a fixed order: type, name, x, y, width, height, required, value. Only
        // the value goes through Document.escape; type and name are written as they are.
        return "item " + type + " " + name + " " + bounds.x + " " + bounds.y + " " +
            bounds.width + " " + bounds.height + " " + required + " " +
            Document.escape(getValue());
    }

    /** paints the frame and value in page units (printing and images) */
    void paint(Graphics2D g)
    {
        // Hidden items are not drawn at all.
        if(!comp.isVisible()) return;

        // Colour, font and clip changes go to a copy, which is disposed at the end, so the
        // caller's Graphics is untouched.
        Graphics2D g2 = (Graphics2D)g.create();
        Rectangle r = bounds;

        if(comp instanceof JCheckBox)
        {
            // The box side is the smaller side of the rectangle, capped at 13. For example, a
            // 40x20 rectangle gives d = 13 and y = r.y + 3, which centres the box vertically.
            int d = Math.min(Math.min(r.width, r.height), 13);
            int y = r.y + (r.height - d) / 2;

            g2.setColor(Color.gray);
            g2.drawRect(r.x + 2, y, d, d);

            if(getValue().length() > 0)
            {
                g2.setColor(Color.black);
                // These two strokes form the check mark and are drawn only when the value is
                // non-empty.
                g2.drawLine(r.x + 4, y + d / 2, r.x + 2 + d / 2, y + d - 2);
                g2.drawLine(r.x + 2 + d / 2, y + d - 2, r.x + d, y + 2);
            }
        }
        else
        {
            g2.setColor(Color.gray);
            g2.drawRect(r.x, r.y, r.width, r.height);
            // The clip cuts off text that is too long for the frame, so it does not spill onto the
            // page.
            g2.clipRect(r.x, r.y, r.width, r.height);
            g2.setColor(Color.black);
            g2.setFont(comp.getFont().deriveFont((float)FONT_SIZE));

            String[] lines = getValue().split("\n");
            // Textarea text starts one line below the top. A single-line field centres its
            // baseline: a height of 20 gives y = r.y + 15.
            int y = type.equals("textarea") ? r.y + FONT_SIZE + 2 : r.y + (r.height + FONT_SIZE) / 2 - 1;

            for(int i=0; i < lines.length; i++)
            {
                // Lines are FONT_SIZE + 3 = 15 units apart, and only explicit newlines split them;
                // no wrapping is done here.
                g2.drawString(lines[i], r.x + 3, y + i * (FONT_SIZE + 3));
            }
        }

        g2.dispose();
    }
}
