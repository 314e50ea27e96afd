import com.bribetra.iface.Face;
import com.bribetra.iface.FaceBasicInfo;
import com.bribetra.iface.FaceHandler;

/**
 * Detects the faces of an image file and prints their eyes and confidence, then the match score
 * of the first two faces.
 */
public class DetectFaces {

    public static void main(String[] args) {
        if (args.length != 1) {
            System.err.println("usage: DetectFaces IMAGE");
            System.exit(2);
        }
        // The try-with-resources block closes the handler even when detection or matching throws.
        try (FaceHandler handler = new FaceHandler()) {
            // At most 10 faces come back.
            Face[] faces = handler.detectFaces(args[0], 0.05f, 1.0f, 10);
            for (int i = 0; i < faces.length; i++) {
                FaceBasicInfo info = faces[i].getBasicInfo();
                System.out.println("face " + (i + 1) + ": right eye " + info.getRightEye() + ", left eye "
                        + info.getLeftEye() + ", confidence " + info.getScore());
            }
            // Matching needs two faces. With fewer, only the per-face lines print.
            if (faces.length >= 2) {
                System.out.println("match score of faces 1 and 2: "
                        + handler.matchTemplate(faces[0].createTemplate(), faces[1].createTemplate()));
            }
        }
    }
}
