package dalnenor.is.iot.disc.jpeg.utils;

public class JpegDump {
    private enum State {
        NONE, // "NONE" as in before start
        MARKER, // markers are two bytes total, and start with 0xff
        SIZE1, // sections have sizes, which make up the next two bytes,
        // AFAICT it is the size of the section in bytes
        SIZE2, // the second byte of the size
        DATA, // Once we know the size, we can skip through the data section
        IMAGE, // The data after the SOS Header uses a more complex structure
        IMAGE_MARKER, // as the data is encoded, 0xFF is not allowed, so other
        // markers are used to write additional data (I think)
        PAYLOAD, //once you hit the end of the image, there can be data after
        // the JPEG (EOI -> End OF Image)
        PAYLOAD_DATA //this state is the specific data to the payload
    }

    /**
     * This builds one line per marker with its segment size, then the number of bytes after EOI.
     * It returns "fail!" as soon as a byte fits no state.
     */
    public static String headerDump(byte[] imageBytes) {
        StringBuilder builder = new StringBuilder();

        // start with no section
        State state = State.NONE;
        String size = "";// used for converting the bytes in the header into a number
        int int_size = 0;

        //using a second counter isn't necessarily needed, I just can't confirm
        // that the arrays data structure won't get optimized to only include
        // the JPEG payload data
        int payload = 0;

        // loop through all the bytes, this isn't great practice, but I don't
        // the structure to make it easy to jump
        for (byte sigh : imageBytes) {
            String hex = String.format("%02X", sigh);

            // finite state machine; for each possible value of State, process
            // the byte input as necessary.
            if (State.NONE == state && sigh == (byte) 0xff) {
                state = State.MARKER;
                builder.append("\nmarker: ");
                builder.append(hex);
            } else if(State.MARKER == state) {
                builder.append(hex);
                // SOI (D8) and EOI (D9) carry no length field.
                if ((sigh == (byte) 0xD8) || (sigh == (byte) 0xD9)) { //markers
                    // with no data section
                    state = State.NONE;
                } else if (sigh == (byte) 0xDA) { //SOS marker, start of image
                    // data and takes a different format.
                    state = State.IMAGE;
                } else {
                    // all other markers are followed by two bytes indicating
                    // the length of the data section
                    state = State.SIZE1;
                }
            } else if (State.SIZE1 == state) {
                size = hex;
                state = State.SIZE2;
            } else if (State.SIZE2 == state) {
                builder.append(" size: ");
                builder.append(size).append(hex);
                builder.append(" (");
                // For example, "00" then "10" parse to 16, which leaves 14 data bytes to skip
                // after subtracting the length bytes.
                int_size = Integer.parseInt(size + hex, 16);
                builder.append(int_size);
                builder.append(")");

                // reset the size
                size = "";
                // remove 2 for the size itself as it counts towards the length
                int_size = int_size - 2;
                state = State.DATA;
            } else if (State.DATA == state && int_size > 0) {
                int_size--;
                if (int_size == 0) {
                    // if data state is over, back to no state as that is the
                    // "govenor state" that will determine the next action
                    state = State.NONE;
                }
            } else if (State.IMAGE == state) {
                // Inside scan data, 0xFF is only treated as EOI when the next byte is D9; any
                // other pair returns to IMAGE.
                if (sigh == (byte) 0xFF) {
                    state = State.IMAGE_MARKER;
                }
            } else if (State.IMAGE_MARKER == state) {
                // TODO - this stuff really ought to be tested, but it does
                // appear to work on the images tested.
                if (sigh == (byte) 0xD9) { // end of image!
                    builder.append("\nmarker: ");
                    builder.append("FF").append(hex);
                    state = State.PAYLOAD;
                } else {
                    state = State.IMAGE;
                }
            } else if (State.PAYLOAD == state) {
                // The byte that enters PAYLOAD only starts the count and is not counted itself.
                builder.append("\npayload size: ");
                payload = 0;
                state = State.PAYLOAD_DATA;
            } else if (State.PAYLOAD_DATA == state) {
                payload++;
            } else {
                return "fail!";
            }
        }

        //get number of payload bytes
        if( State.PAYLOAD_DATA == state ) { builder.append(payload); }

        return builder.toString();
    }
}
