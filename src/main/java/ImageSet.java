// A loaded image (only images[0] is used) and the resource id it came from.
import javax.microedition.lcdui.Image;

public class ImageSet {

    public Image[] images;
    public int id;

    public ImageSet(Image image, int id) {
        this.images = new Image[] { image };
        this.id = id;
    }
}
