/*
 * Draws synthetic answer-card images with OpenCV for the recognition tests. card produces the bare
 * page, with its border, orientation mark and optional QR code. photo embeds a card in a larger
 * grey frame, and save writes any Mat to disk and returns the absolute path that the plug-in is
 * given. FilledCard builds on card to draw the filled-in answers.
 */
package com.milera.iasnative;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/** Draws answer cards (800 x 1200, the A4 card size) and photos of them for the recognition tests. */
final class CardImages {
    static final Scalar BLACK = new Scalar(0, 0, 0);
    static final Scalar WHITE = new Scalar(255, 255, 255);

    private CardImages() {}

    /** A blank card: black border, a small corner mark bottom right (so the card reads upright), and a QR code if text is given. */
    static Mat card(String qrText) throws Exception {
        // Mat sizes are rows then columns, so this is 800 wide by 1200 high. Colours are 3-channel
        // BGR, and all 255 is white.
        Mat card = new Mat(1200, 800, CvType.CV_8UC3, WHITE);
        // A thickness of 20 straddles the outline, so about 10 pixels of black lie inside the page
        // edge.
        Imgproc.rectangle(card, new Point(0, 0), new Point(799, 1199), BLACK, 20);
        // A thickness of -1 fills the rectangle: a solid 14 x 14 square near the bottom-right
        // corner, inside the border.
        Imgproc.rectangle(card, new Point(770, 1170), new Point(783, 1183), BLACK, -1);
        if (qrText != null) {
            Map<EncodeHintType, Object> hints = new HashMap<>();
            hints.put(EncodeHintType.MARGIN, 2);
            // A 160 x 160 matrix matches the codeRect (100, 40, 160, 160) that FilledCard.layout
            // declares. MARGIN 2 sets the quiet-zone width in modules.
            BitMatrix qr = new QRCodeWriter().encode(qrText, BarcodeFormat.QR_CODE, 160, 160, hints);
            for (int y = 0; y < qr.getHeight(); y++) {
                for (int x = 0; x < qr.getWidth(); x++) {
                    if (qr.get(x, y)) {
                        // put takes row then column, so the code lands at x 100 to 259 and y 40 to
                        // 199. The three zeros blacken every channel.
                        card.put(40 + y, 100 + x, 0, 0, 0);
                    }
                }
            }
        }
        return card;
    }

    /** The card as a photo: on a grey table, a margin around it. */
    static Mat photo(Mat card) {
        // 200 extra rows and 160 extra columns: a 1200 x 800 card becomes a 1400 x 960 photo.
        Mat photo = new Mat(card.rows() + 200, card.cols() + 160, CvType.CV_8UC3, new Scalar(200, 200, 200));
        // The submat at (80, 100) centres the card, with 80 columns each side and 100 rows above
        // and below. submat shares the photo's pixels, so copyTo writes into the photo.
        card.copyTo(photo.submat(new Rect(80, 100, card.cols(), card.rows())));
        return photo;
    }

    static String save(Mat image, File dir, String name) {
        File file = new File(dir, name);
        // imwrite picks the encoding from the file extension, here .png.
        Imgcodecs.imwrite(file.getAbsolutePath(), image);
        return file.getAbsolutePath();
    }
}
