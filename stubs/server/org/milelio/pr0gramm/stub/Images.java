/*
 * Part of the stand-in for the site's API and image hosts (see StubServer): makes the seed's image
 * files, each a real picture of one colour, so that BitmapFactory decodes them.
 */
package org.milelio.pr0gramm.stub;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

class Images {

    static BufferedImage picture(int size, Color color, boolean circle) {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x16, 0x16, 0x18));
        g.fillRect(0, 0, size, size);
        g.setColor(color);
        if (circle) {
            g.fillOval(size / 8, size / 8, size * 3 / 4, size * 3 / 4);
        } else {
            g.fillRect(size / 8, size / 8, size * 3 / 4, size * 3 / 4);
        }
        g.dispose();
        return image;
    }

    static byte[] write(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /**
     * An animated GIF: one frame per colour, each shown for delay hundredths of a second.
     */
    static byte[] gif(int size, Color[] frames, int delay) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageOutputStream ios = ImageIO.createImageOutputStream(out);
        writer.setOutput(ios);
        writer.prepareWriteSequence(null);
        for (int i = 0; i < frames.length; i++) {
            BufferedImage image = picture(size, frames[i], i % 2 == 0);
            IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
            String format = meta.getNativeMetadataFormatName();
            IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
            IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
            control.setAttribute("disposalMethod", "none");
            control.setAttribute("userInputFlag", "FALSE");
            control.setAttribute("transparentColorFlag", "FALSE");
            control.setAttribute("transparentColorIndex", "0");
            control.setAttribute("delayTime", String.valueOf(delay));
            root.appendChild(control);
            meta.setFromTree(format, root);
            writer.writeToSequence(new IIOImage(image, null, meta), null);
        }
        writer.endWriteSequence();
        ios.close();
        return out.toByteArray();
    }

    /**
     * The EBML header of a WebM file; no player runs under the host, so no frames follow.
     */
    static byte[] webm() {
        return new byte[]{0x1A, 0x45, (byte) 0xDF, (byte) 0xA3, (byte) 0x9F, 0x42, (byte) 0x86, (byte) 0x81, 0x01,
                0x42, (byte) 0xF7, (byte) 0x81, 0x01, 0x42, (byte) 0xF2, (byte) 0x81, 0x04, 0x42, (byte) 0xF3,
                (byte) 0x81, 0x08, 0x42, (byte) 0x82, (byte) 0x84, 'w', 'e', 'b', 'm', 0x42, (byte) 0x87,
                (byte) 0x81, 0x02, 0x42, (byte) 0x85, (byte) 0x81, 0x02};
    }
}
