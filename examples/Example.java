/*
 * Builds a write message with a two-byte command and a payload that contains the 0xC0 marker
 * value. It encodes the message to a frame and prints it in hex. It then strips the frame's first
 * and last byte, decodes what remains and prints each decoded field.
 */
import java.util.ArrayList;
import java.util.List;

import com.seldatro.wrxprotocol.IActionKeys;
import com.seldatro.wrxprotocol.IProtocolVersionKeys;
import com.seldatro.wrxprotocol.ProtocolMessage;
import com.seldatro.wrxprotocol.ProtocolMessageCoder;

public class Example {
    public static void main(String[] args) {
        ProtocolMessage message = new ProtocolMessage();
        message.setProtocolVersion(IProtocolVersionKeys.OFFICEGATE);
        message.setAction(IActionKeys.WRITE);
        message.setCommand(0x1234);
        message.setData(new byte[] {0x01, (byte) 0xC0, 0x7F});

        byte[] frame = ProtocolMessageCoder.encode(message);
        System.out.println("frame:   " + hex(frame));

        // a receiver hands decode the bytes between the 0xC0 and 0xC2 markers
        List<Byte> received = new ArrayList<>();
        // Starting at 1 and stopping before length - 1 drops both marker bytes, because decode
        // takes only the inner bytes.
        for (int i = 1; i < frame.length - 1; i++) {
            received.add(frame[i]);
        }

        ProtocolMessage decoded = ProtocolMessageCoder.decode(received);
        System.out.println("version: " + decoded.getProtocolVersion());
        System.out.println("action:  " + decoded.getAction());
        System.out.println("command: " + String.format("0x%04X", decoded.getCommand()));
        System.out.println("data:    " + hex(decoded.getData()));
    }

    /**
     * Writes each byte as two uppercase hex digits plus a space and trims the last space, so
     * {0x01, (byte) 0xC0} becomes "01 C0", not a negative number.
     */
    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X ", b));
        }
        return hex.toString().trim();
    }
}
