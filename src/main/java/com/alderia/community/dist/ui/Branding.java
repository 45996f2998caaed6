/*
 * Supplies the shared look of this Swing UI: a fixed colour palette, a font helper, empty-padding
 * borders, raster application icons, SVG-based logo and tray images, and a custom-painted button.
 * The PNG application icons are read once during class initialization and combined into one
 * multi-resolution image. A request for a single size returns the matching PNG, or otherwise a
 * scaled copy of the nearest suitable one. Each SVG is parsed with Batik into a static graphics
 * tree, and the tree's visible bounds set both the Swing icon's size and the tray image's scaling.
 * A missing or unreadable resource raises IllegalStateException; for the PNGs this happens during
 * class initialization, so the class itself fails to load.
 */
package com.alderia.community.dist.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.border.Border;

import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.apache.batik.util.XMLResourceDescriptor;
import org.w3c.dom.svg.SVGDocument;

/** Colors, fonts, icons and buttons of the official AldeRia identity. */
final class Branding {
    static final Color MIDNIGHT = new Color(0x05, 0x09, 0x13);
    static final Color NAVY = new Color(0x0D, 0x14, 0x23);
    static final Color SURFACE = new Color(0x10, 0x19, 0x2A);
    static final Color BORDER = new Color(0x26, 0x33, 0x4A);
    static final Color CLOUD = new Color(0xEE, 0xF4, 0xFF);
    static final Color WHITE = new Color(0xF7, 0xF9, 0xFF);
    static final Color MUTED = new Color(0x92, 0xA0, 0xB8);
    static final Color CYAN = new Color(0x00, 0xD4, 0xFF);
    static final Color TEAL = new Color(0x00, 0xE5, 0xB8);
    static final Color AZURE = new Color(0x12, 0x68, 0xE8);
    static final Color SUCCESS = new Color(0x88, 0xE0, 0xB5);
    static final Color WARNING = new Color(0xE9, 0xC5, 0x6F);
    static final Color ERROR = new Color(0xDE, 0x60, 0x79);

    /**
     * Must stay in ascending order and index-aligned with APPLICATION_ICON_VARIANTS, because
     * exactOrScaledApplicationIcon takes the first size at least as large as the request.
     */
    private static final int[] APPLICATION_ICON_SIZES = { 16, 32, 48, 64, 128, 256 };
    /**
     * Loaded eagerly; if any PNG is absent, loadImage throws here and initialization of the whole
     * class fails on first use.
     */
    private static final BufferedImage[] APPLICATION_ICON_VARIANTS = Arrays.stream(APPLICATION_ICON_SIZES)
            .mapToObj(size -> loadImage("/branding/alderia-app-icon-" + size + ".png"))
            .toArray(BufferedImage[]::new);
    /**
     * AWT picks whichever variant best fits the display size it needs, and the first (16 px)
     * variant is the base image.
     */
    private static final Image APPLICATION_ICON = new BaseMultiResolutionImage(APPLICATION_ICON_VARIANTS);

    private Branding() {
    }

    static Image applicationIcon() {
        return APPLICATION_ICON;
    }

    /**
     * For example, 48 returns the 48 px PNG unchanged, 40 downscales the 48 px variant and 300
     * upscales the 256 px one.
     */
    static ImageIcon applicationIcon(final int size) {
        return new ImageIcon(exactOrScaledApplicationIcon(size));
    }

    static Image trayIcon(final Dimension traySize) {
        // Uses the larger tray dimension with a floor of 16, so a 16x24 tray gives 24.
        final int requestedSize = Math.max(16, Math.max(traySize.width, traySize.height));
        // The SVG is parsed again on every call; nothing is cached.
        final SvgIcon traySymbol = SvgIcon.load(
                "/branding/alderia-symbol-color-on-dark.svg",
                requestedSize);
        // Renders 1x to 4x variants so high-DPI trays get a sharp image; a request of 24 yields
        // 24, 48, 72 and 96 px square canvases filled with NAVY.
        return new BaseMultiResolutionImage(Arrays.stream(new int[] { 1, 2, 3, 4 })
                .mapToObj(scale -> traySymbol.renderOnCanvas(
                        requestedSize * scale,
                        requestedSize * scale,
                        NAVY))
                .toArray(Image[]::new));
    }

    /**
     * Returns the same shared instance as applicationIcon().
     */
    static Image windowIcon() {
        return APPLICATION_ICON;
    }

    static Icon horizontalLogo(final int height) {
        // Height is raised to at least 24; the icon's width then follows the logo's aspect ratio.
        return SvgIcon.load("/branding/alderia-logo-horizontal-on-dark.svg", Math.max(24, height));
    }

    static JButton actionButton(final String text, final Color enabledBackground, final Color enabledForeground) {
        return new BrandButton(text, enabledBackground, enabledForeground);
    }

    static Font font(final int style, final float size) {
        // The Font constructor takes an integer point size, so 12.5 becomes 13.
        return new Font("Segoe UI", style, Math.round(size));
    }

    static Border border(final int top, final int left, final int bottom, final int right) {
        return BorderFactory.createEmptyBorder(top, left, bottom, right);
    }

    private static BufferedImage loadImage(final String resourcePath) {
        // try-with-resources closes the stream on every path, including the throw for a missing
        // resource.
        try (InputStream inputStream = Branding.class.getResourceAsStream(resourcePath)) {
            if (inputStream == null) {
                throw new IllegalStateException("Official AldeRia brand resource is missing: " + resourcePath);
            }
            return ImageIO.read(inputStream);
        } catch (final IOException exception) {
            throw new IllegalStateException("Official AldeRia brand resource could not be read.", exception);
        }
    }

    private static BufferedImage exactOrScaledApplicationIcon(final int requestedSize) {
        // An exact match returns the shared variant itself, not a copy.
        for (int index = 0; index < APPLICATION_ICON_SIZES.length; index++) {
            if (APPLICATION_ICON_SIZES[index] == requestedSize) {
                return APPLICATION_ICON_VARIANTS[index];
            }
        }
        // Falls back to the largest variant when the request exceeds every available size.
        int sourceIndex = APPLICATION_ICON_SIZES.length - 1;
        // Since the sizes ascend, the first hit is the smallest larger variant, so downscaling is
        // preferred; a request of 100 scales from the 128 px image.
        for (int index = 0; index < APPLICATION_ICON_SIZES.length; index++) {
            if (APPLICATION_ICON_SIZES[index] >= requestedSize) {
                sourceIndex = index;
                break;
            }
        }
        return scaleImage(APPLICATION_ICON_VARIANTS[sourceIndex], requestedSize, requestedSize);
    }

    private static BufferedImage scaleImage(final Image source, final int width, final int height) {
        // ARGB keeps the icon's transparency; a width or height of zero or less makes this
        // constructor throw.
        final BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D graphics = scaled.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            // Sources passed here are decoded BufferedImages, so no image observer is needed.
            graphics.drawImage(source, 0, 0, width, height, null);
        } finally {
            graphics.dispose();
        }
        return scaled;
    }

    /**
     * Swing icon with a fixed height and a width derived from the SVG's visible aspect ratio; it
     * keeps the Batik graphics tree and bridge context for repeated painting.
     */
    private static final class SvgIcon implements Icon {
        private final GraphicsNode graphicsNode;
        private final BridgeContext bridgeContext;
        /**
         * Bounds of what the tree actually paints, in SVG user units, used instead of the document
         * size so empty margins are cropped.
         */
        private final Rectangle2D visibleBounds;
        private final int width;
        private final int height;

        private SvgIcon(final GraphicsNode graphicsNode, final BridgeContext bridgeContext,
                final Rectangle2D visibleBounds, final int height) {
            this.graphicsNode = graphicsNode;
            this.bridgeContext = bridgeContext;
            this.visibleBounds = visibleBounds;
            this.height = height;
            // With visible bounds of 300x100 and a height of 24, the width is 72; it never drops
            // below 1.
            this.width = Math.max(1, Math.round(height * (float) (visibleBounds.getWidth()
                    / visibleBounds.getHeight())));
        }

        private static SvgIcon load(final String resourcePath, final int height) {
            final URL resource = Branding.class.getResource(resourcePath);
            if (resource == null) {
                throw new IllegalStateException("Official AldeRia SVG resource is missing: " + resourcePath);
            }
            try {
                final UserAgentAdapter userAgent = new UserAgentAdapter();
                final DocumentLoader documentLoader = new DocumentLoader(userAgent);
                final BridgeContext bridgeContext = new BridgeContext(userAgent, documentLoader);
                // STATIC builds the tree once without dynamic updates.
                bridgeContext.setDynamicState(BridgeContext.STATIC);
                final SAXSVGDocumentFactory documentFactory =
                        new SAXSVGDocumentFactory(XMLResourceDescriptor.getXMLParserClassName());
                final SVGDocument svgDocument = documentFactory.createSVGDocument(resource.toExternalForm());
                final GraphicsNode graphicsNode = new GVTBuilder().build(bridgeContext, svgDocument);
                final Rectangle2D visibleBounds = graphicsNode.getPrimitiveBounds();
                // The context is disposed here because no icon will take ownership of it.
                if (visibleBounds == null || visibleBounds.isEmpty()) {
                    bridgeContext.dispose();
                    throw new IllegalStateException("Official AldeRia SVG has no visible bounds.");
                }
                return new SvgIcon(graphicsNode, bridgeContext, visibleBounds, height);
            } catch (final IOException exception) {
                throw new IllegalStateException("Official AldeRia SVG resource could not be read.", exception);
            }
        }

        @Override
        public int getIconWidth() {
            return width;
        }

        @Override
        public int getIconHeight() {
            return height;
        }

        @Override
        public void paintIcon(final Component component, final Graphics graphics, final int x, final int y) {
            // Works on a copy so the hints and transform do not leak into the caller's Graphics.
            final Graphics2D graphics2d = (Graphics2D) graphics.create();
            try {
                graphics2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                graphics2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                // Scales uniformly from height alone; the content fills the icon's width because
                // that width came from the same aspect ratio, up to rounding.
                final double scale = height / visibleBounds.getHeight();
                final AffineTransform transform = new AffineTransform();
                // Points pass through these steps in reverse order: the content's top-left is
                // moved to the origin, scaled, then moved to (x, y).
                transform.translate(x, y);
                transform.scale(scale, scale);
                transform.translate(-visibleBounds.getX(), -visibleBounds.getY());
                graphics2d.transform(transform);
                graphicsNode.paint(graphics2d);
            } finally {
                graphics2d.dispose();
            }
        }

        private BufferedImage renderOnCanvas(final int canvasWidth, final int canvasHeight, final Color background) {
            final BufferedImage image = new BufferedImage(canvasWidth, canvasHeight, BufferedImage.TYPE_INT_ARGB);
            final Graphics2D graphics2d = image.createGraphics();
            try {
                graphics2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                graphics2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
                graphics2d.setColor(background);
                graphics2d.fillRect(0, 0, canvasWidth, canvasHeight);
                // Padding is one sixteenth of the shorter side, at least 1; a 24 px canvas gets 2
                // (1.5 rounded) and a 96 px canvas gets 6.
                final int padding = Math.max(1, Math.round(Math.min(canvasWidth, canvasHeight) / 16.0F));
                final double availableWidth = canvasWidth - padding * 2.0;
                final double availableHeight = canvasHeight - padding * 2.0;
                // Fits inside the padded box while keeping the aspect ratio; with a 24x24 canvas
                // and 100x50 bounds, scale is min(0.2, 0.4) = 0.2, giving 20x10.
                final double scale = Math.min(availableWidth / visibleBounds.getWidth(),
                        availableHeight / visibleBounds.getHeight());
                final double renderedWidth = visibleBounds.getWidth() * scale;
                final double renderedHeight = visibleBounds.getHeight() * scale;
                final AffineTransform transform = new AffineTransform();
                // Centers within the full canvas, so the 20x10 example lands at (2, 7) and the
                // shorter axis gets extra margin.
                transform.translate((canvasWidth - renderedWidth) / 2.0, (canvasHeight - renderedHeight) / 2.0);
                transform.scale(scale, scale);
                transform.translate(-visibleBounds.getX(), -visibleBounds.getY());
                graphics2d.transform(transform);
                graphicsNode.paint(graphics2d);
            } finally {
                graphics2d.dispose();
            }
            return image;
        }
    }

    /**
     * Button that paints its own rounded body and centered text instead of using Swing's default
     * fill, border and focus ring.
     */
    private static final class BrandButton extends JButton {
        private final Color enabledBackground;
        private final Color enabledForeground;

        private BrandButton(final String text, final Color enabledBackground, final Color enabledForeground) {
            super(text);
            this.enabledBackground = enabledBackground;
            this.enabledForeground = enabledForeground;
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            // Non-opaque so the parent shows through the corners outside the rounded rectangle.
            setOpaque(false);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setFont(font(Font.BOLD, 12.0F));
            // The border is not painted, but its insets still set the preferred size, giving the
            // text 9 px of padding vertically and 14 px horizontally.
            setBorder(border(9, 14, 9, 14));
        }

        @Override
        protected void paintComponent(final Graphics graphics) {
            final Graphics2D graphics2d = (Graphics2D) graphics.create();
            try {
                graphics2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                final boolean enabled = isEnabled();
                // A disabled button ignores the supplied colours and uses NAVY, BORDER and MUTED
                // from the palette.
                graphics2d.setColor(enabled ? enabledBackground : NAVY);
                // Subtracting 1 keeps the outline's right and bottom pixels inside the component.
                graphics2d.fillRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 7, 7);
                graphics2d.setColor(enabled ? enabledBackground.darker() : BORDER);
                graphics2d.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 7, 7);
                graphics2d.setColor(enabled ? enabledForeground : MUTED);
                graphics2d.setFont(getFont());
                final FontMetrics fontMetrics = graphics2d.getFontMetrics();
                // Centering ignores the insets; the clamp at 0 makes text too wide for the button
                // start at the left edge and clip on the right.
                final int textX = Math.max(0, (getWidth() - fontMetrics.stringWidth(getText())) / 2);
                // Centers the line box, then adds the ascent to reach the baseline; with a height
                // of 34, a font height of 16 and an ascent of 13, the baseline is 9 + 13 = 22.
                final int textY = (getHeight() - fontMetrics.getHeight()) / 2 + fontMetrics.getAscent();
                graphics2d.drawString(getText(), textX, textY);
            } finally {
                graphics2d.dispose();
            }
        }
    }
}
