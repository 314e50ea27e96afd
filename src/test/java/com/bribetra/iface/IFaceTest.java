package com.bribetra.iface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bribetra.commons.img.RawBGRImage;
import com.bribetra.iface.enums.GlobalParameter;
import com.bribetra.iface.enums.IFaceExceptionCode;
import com.bribetra.iface.enums.ImageSaveType;
import com.bribetra.iface.enums.LoggerSeverityLevel;
import com.bribetra.iface.enums.Parameter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IFaceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final IFace iface = IFace.getInstance();

    /**
     * Passes only when the call throws an IFaceException with this code. Other exceptions
     * propagate.
     */
    static void assertThrows(IFaceExceptionCode code, Runnable call) {
        try {
            call.run();
            fail("expected " + code);
        } catch (IFaceException e) {
            assertEquals(code, e.getCode());
        }
    }

    @Test
    public void licenceIsAlwaysRefused() {
        // Every licence call is refused. terminate then reports the licence as already
        // uninitialised.
        assertThrows(IFaceExceptionCode.LICENSE_INTEGRATION_GENERIC, iface::init);
        assertThrows(IFaceExceptionCode.LICENSE_INTEGRATION_GENERIC, () -> iface.initWithLicence("key".getBytes()));
        assertThrows(IFaceExceptionCode.LICENSE_INTEGRATION_GENERIC, () -> iface.getLicenseValue("expiry"));
        assertThrows(IFaceExceptionCode.LICENSE_ALREADY_UNINITIALIZED, iface::terminate);
    }

    @Test
    public void versionAndHardwareIdAnswer() {
        // Equality covers name, major, minor and revision.
        assertEquals(new Version("IFace", 1, 0, 0), iface.getVersion());
        assertTrue(IFace.getProductString().contains("stand-in"));
        String id = iface.getHardwareId();
        assertFalse(id.isEmpty());
        // The hardware id is non-empty and the same on each call.
        assertEquals(id, iface.getHardwareId());
    }

    @Test
    public void failingCallsAreLogged() throws Exception {
        File log = folder.newFile("iface.log");
        iface.setLogger(LoggerSeverityLevel.ERROR, log.getPath());
        assertThrows(IFaceExceptionCode.PARAM_NOT_FOUND, () -> iface.getParam("no.such.key"));
        // The failed lookup must be written to the log at ERROR level.
        assertTrue(Files.readString(log.toPath()).contains("417"));
        iface.setLogger(LoggerSeverityLevel.FATAL, log.getPath());
        // A log path inside a folder that does not exist fails to save.
        assertThrows(IFaceExceptionCode.IO_SAVE_FAILS,
                () -> iface.setLogger(LoggerSeverityLevel.ERROR, folder.getRoot() + "/missing/dir/log"));
    }

    @Test
    public void parametersAreKeptGloballyAndPerHandler() {
        // Global parameters go through IFace, and per-handler ones through a FaceHandler.
        iface.setParam(GlobalParameter.THREAD_NUM, "2");
        assertEquals("2", iface.getParam(GlobalParameter.THREAD_NUM));
        try (FaceHandler handler = new FaceHandler()) {
            assertEquals("600", handler.getParam(Parameter.FACEDET_CONFIDENCE_THRESHOLD));
            handler.setParam(Parameter.FACEDET_CONFIDENCE_THRESHOLD, "1500");
            assertEquals("1500", handler.getParam(Parameter.FACEDET_CONFIDENCE_THRESHOLD));
            // The list of all parameters names each key in its string form.
            assertTrue(handler.getParam(Parameter.GET_LIST_OF_ALL_PARAMS).contains("fd.face_confidence_threshold"));
            assertThrows(IFaceExceptionCode.PARAM_INVALID_PARAM_VALUE,
                    () -> handler.setParam(Parameter.FACEDET_CONFIDENCE_THRESHOLD, "high"));
            // Not every Parameter constant is known to a face handler.
            assertThrows(IFaceExceptionCode.PARAM_NOT_FOUND, () -> handler.getParam(Parameter.TRACK_DEEP_TRACK));
        }
        assertThrows(IFaceExceptionCode.PARAM_NOT_FOUND, () -> iface.getParam(GlobalParameter.GPU_DEVICE_ID));
    }

    @Test
    public void imagesRoundTripThroughEncodings() throws Exception {
        RawBGRImage image = Pictures.twoFaces();
        for (ImageSaveType type : ImageSaveType.values()) {
            RawBGRImage back = iface.loadImageFromMemory(iface.saveImageToMemory(image, type));
            assertEquals(image.width, back.width);
            assertEquals(image.height, back.height);
            // JPG is lossy, so only its size is compared.
            if (type != ImageSaveType.JPG) {
                assertArrayEquals(type.toString(), image.pixelData, back.pixelData);
            }
        }
        File file = folder.newFile("faces.png");
        Files.write(file.toPath(), iface.saveImageToMemory(image, ImageSaveType.PNG));
        assertArrayEquals(image.pixelData, iface.loadImage(file.getPath()).pixelData);
    }

    @Test
    public void badImagesThrow() {
        assertThrows(IFaceExceptionCode.PARAM_IMAGE_FORMAT, () -> iface.loadImageFromMemory("not an image".getBytes()));
        // Undecodable bytes and a missing file give different codes.
        assertThrows(IFaceExceptionCode.IO_LOAD_FILE, () -> iface.loadImage(folder.getRoot() + "/none.png"));
    }
}
