// A resource's bytes with a read position.
public class ByteReader {

    public byte[] data;
    public int pos;

    public ByteReader(byte[] data) {
        this.data = data;
        this.pos = 0;
    }
}
