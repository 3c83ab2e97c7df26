package com.hg.doc;

import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * An image: imageData is a base64 PNG (GraphicsCodec.encode), drawn over the frame.
 */
public class OrnamentModel extends ElementModel {
    public String imageData = "";

    public OrnamentModel(SourceModel source) {
        super(source);
    }

    /**
     * setAttributes runs after this class's field initializers, which would reset to empty
     * anything super(source, atts) put into imageData.
     */
    public OrnamentModel(SourceModel source, HashMap atts) {
        super(source);
        setAttributes(atts);
    }

    /**
     * With no data the default ElementModel painting is used; otherwise the image is stretched to
     * width by height.
     */
    public void paint(Graphics2D g) {
        if (imageData.length() == 0) {
            super.paint(g);
            return;
        }
        try {
            g.drawImage(ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(imageData))),
                    0, 0, width, height, null);
        } catch (Exception e) { // data that is no image (typed in the inspector): no picture
        }
        // The border is drawn even when the data gave no picture.
        paintBorder(g);
    }
}
