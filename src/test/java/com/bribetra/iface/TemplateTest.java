/*
 * Checks face templates end to end: each test draws synthetic faces, detects one through the
 * shared FaceHandler and passes its template to matching, info, batch and averaging calls. The
 * texture is fixed to the ellipse, so the same pattern drawn at another centre should give a
 * closely matching template.
 */
package com.bribetra.iface;

import static com.bribetra.iface.IFaceTest.assertThrows;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bribetra.commons.img.RawBGRImage;
import com.bribetra.iface.enums.IFaceExceptionCode;

import org.junit.Test;

public class TemplateTest {

    private final FaceHandler handler = new FaceHandler();

    private Face detect(RawBGRImage image) {
        return handler.detectFaces(image, 0.1f, 1f, 1)[0];
    }

    /**
     * Every template comes from a 50 x 62 radius face on a 240 x 220 picture, so only the centre
     * and the pattern change between calls.
     */
    private byte[] template(int cx, int cy, int pattern) {
        return detect(Pictures.face(Pictures.blank(240, 220), cx, cy, 50, 62, pattern)).createTemplate();
    }

    @Test
    public void sameFaceMatchesHigherThanAnother() {
        byte[] face = template(80, 100, 0);
        float same = handler.matchTemplate(face, template(150, 120, 0));
        // Pattern 2 is even like pattern 0, but its stripes are 5 pixels wide instead of 3, so it
        // counts as another face.
        float other = handler.matchTemplate(face, template(80, 100, 2));
        assertTrue(same + " > " + other, same > 90 && same > other + 20);
    }

    @Test
    public void templateInfoGivesVersionAndQuality() {
        RawBGRImage image = Pictures.face(Pictures.blank(240, 220), 100, 100, 50, 62, 0);
        TemplateInfo sharp = handler.getTemplateInfo(detect(image).createTemplate());
        // The 5 x 5 box blur of the same picture must give a strictly lower quality.
        TemplateInfo blurred = handler.getTemplateInfo(detect(Pictures.blurred(image)).createTemplate());
        assertEquals(new Version(1, 0), sharp.getVersion());
        assertTrue(sharp.getQuality() <= 100 && blurred.getQuality() >= 0);
        assertTrue(sharp.getQuality() + " > " + blurred.getQuality(), sharp.getQuality() > blurred.getQuality());
    }

    @Test
    public void batchAndAverageTemplates() {
        Face[] faces = handler.detectFaces(Pictures.twoFaces(), 0.1f, 1f, 2);
        byte[][] batch = handler.createTemplateBatch(faces);
        assertEquals(2, batch.length);
        assertArrayEquals(faces[0].createTemplate(), batch[0]);
        assertArrayEquals(faces[1].createTemplate(), batch[1]);

        byte[] face = template(80, 100, 0);
        // Both inputs use pattern 0 at different centres, so their average must still match the
        // first above 90; an empty array is refused.
        byte[] average = handler.averageTemplates(new byte[][] {face, template(120, 110, 0)});
        assertTrue(handler.matchTemplate(average, face) > 90);
        assertThrows(IFaceExceptionCode.PARAM_GENERIC, () -> handler.averageTemplates(new byte[0][]));
    }

    @Test
    public void corruptedTemplatesThrow() {
        byte[] face = template(80, 100, 0);
        byte[] corrupted = face.clone();
        // XOR with 0x55 flips four bits of the middle byte, and the noise is seeded, so it is the
        // same bytes on every run.
        corrupted[corrupted.length / 2] ^= 0x55;
        byte[] noise = new byte[face.length];
        new java.util.Random(1).nextBytes(noise);
        for (byte[] bad : new byte[][] {corrupted, noise}) {
            assertThrows(IFaceExceptionCode.VERIFICATION_CORRUPTED, () -> handler.matchTemplate(face, bad));
            assertThrows(IFaceExceptionCode.VERIFICATION_CORRUPTED, () -> handler.getTemplateInfo(bad));
        }
        assertThrows(IFaceExceptionCode.VERIFICATION_CORRUPTED,
                () -> handler.averageTemplates(new byte[][] {face, corrupted}));
    }
}
