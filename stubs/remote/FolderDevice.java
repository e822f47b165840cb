package remote;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.MicroeditionConnector;

/*
 * Stand-in for a second phone that offers OBEX File Transfer over Bluetooth. It registers a btspp
 * service with UUID 0x1106 on BlueCove's emulated radio and serves the files of one folder of this
 * machine: connect, set path (root, into a folder, create, one level up), the folder listing, get,
 * put, delete by a put without body, abort and disconnect. It frames the packets itself, as the
 * MIDlet's BluetoothFolderBrowser sends and reads them.
 *
 * Run on its own: java -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistry=true
 * -Dbluecove.emu.rmiRegistryHost=localhost remote.FolderDevice folder
 */
public class FolderDevice implements Runnable {

    private final File root;
    private final StreamConnectionNotifier notifier;
    private final Vector links = new Vector();

    public FolderDevice(File root) throws IOException {
        this.root = root;
        notifier = (StreamConnectionNotifier) MicroeditionConnector.open("btspp://localhost:0000110600001000800000805F9B34FB;name=OBEX File Transfer");
    }

    public static void main(String[] args) throws IOException {
        FolderDevice device = new FolderDevice(new File(args[0]));
        System.out.println("Serving " + device.root.getAbsolutePath() + " over OBEX File Transfer");
        device.run();
    }

    /** Accepts links until the device is closed, each served on its own thread. */
    public void run() {
        try {
            while (true) {
                final StreamConnection link = notifier.acceptAndOpen();
                links.addElement(link);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            new Session(link).serve();
                        } catch (IOException e) {
                            // the link is gone
                        } finally {
                            close(link);
                        }
                    }
                }).start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Breaks every open link, as when the phone walks out of range. */
    public void dropLinks() {
        while (!links.isEmpty()) {
            close((StreamConnection) links.elementAt(0));
        }
    }

    public void close() {
        try {
            notifier.close();
        } catch (IOException e) {
        }
        dropLinks();
    }

    private void close(StreamConnection link) {
        links.removeElement(link);
        try {
            link.close();
        } catch (IOException e) {
        }
    }

    /** One OBEX session on one link. */
    private class Session {
        private final InputStream input;
        private final OutputStream output;
        private File folder = root;
        private int maxPacket = 255;
        /** The body of a GET still to send, and how much of it is sent. */
        private byte[] body;
        private int sent;
        /** The file a PUT is writing. */
        private File putFile;
        private OutputStream putOutput;

        Session(StreamConnection link) throws IOException {
            input = link.openInputStream();
            output = link.openOutputStream();
        }

        void serve() throws IOException {
            while (true) {
                byte[] packet = readPacket();
                if (packet == null) {
                    return;
                }
                int opcode = packet[0] & 0xFF;
                switch (opcode) {
                    case 0x80:
                        connect(packet);
                        break;
                    case 0x85:
                        respond(setPath(packet));
                        break;
                    case 0x03:
                    case 0x83:
                        get(packet);
                        break;
                    case 0x02:
                    case 0x82:
                        respond(put(packet, opcode == 0x82));
                        break;
                    case 0xFF:
                        endTransfers(true);
                        respond(0xA0);
                        break;
                    case 0x81:
                        endTransfers(true);
                        respond(0xA0);
                        return;
                    default:
                        respond(0xD1);
                }
            }
        }

        /** Answers with version 1.0, the largest packet it takes, and a Connection-ID. */
        private void connect(byte[] packet) throws IOException {
            maxPacket = (packet[5] & 0xFF) << 8 | packet[6] & 0xFF;
            folder = root;
            output.write(new byte[] {(byte) 0xA0, 0, 12, 0x10, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xCB, 0, 0, 0, 1});
            output.flush();
        }

        /** Flags bit 0 goes one level up, bit 1 forbids creating the folder; an empty name is the root. */
        private int setPath(byte[] packet) {
            int flags = packet[3];
            String name = header(packet, 5, 0x01);
            if ((flags & 1) != 0) {
                if (folder.equals(root)) {
                    return 0xC4;
                }
                folder = folder.getParentFile();
                return 0xA0;
            }
            if (name == null || name.length() == 0) {
                folder = root;
                return 0xA0;
            }
            File target = new File(folder, name);
            if (!target.isDirectory() && ((flags & 2) != 0 || !target.mkdir())) {
                return 0xC4;
            }
            folder = target;
            return 0xA0;
        }

        /** A GET names a file or asks for the folder listing; further GETs fetch the rest. */
        private void get(byte[] packet) throws IOException {
            if (body == null) {
                String name = header(packet, 3, 0x01);
                if (header(packet, 3, 0x42) != null) {
                    body = listing().getBytes("UTF-8");
                } else if (name != null && new File(folder, name).isFile()) {
                    body = read(new File(folder, name));
                } else {
                    respond(0xC4);
                    return;
                }
                sent = 0;
            }
            int length = Math.min(body.length - sent, maxPacket - 6);
            boolean last = sent + length == body.length;
            byte[] response = new byte[6 + length];
            response[0] = (byte) (last ? 0xA0 : 0x90);
            response[1] = (byte) (response.length >> 8);
            response[2] = (byte) response.length;
            response[3] = (byte) (last ? 0x49 : 0x48);
            response[4] = (byte) ((length + 3) >> 8);
            response[5] = (byte) (length + 3);
            System.arraycopy(body, sent, response, 6, length);
            sent += length;
            if (last) {
                body = null;
            }
            output.write(response);
            output.flush();
        }

        /** Writes the body to the named file; a final PUT without a body deletes the file or empty folder. */
        private int put(byte[] packet, boolean last) throws IOException {
            String name = header(packet, 3, 0x01);
            int at = find(packet, 3, 0x48);
            if (at < 0) {
                at = find(packet, 3, 0x49);
            }
            if (putOutput == null) {
                if (name == null) {
                    return 0xC0;
                }
                putFile = new File(folder, name);
                if (at < 0) {
                    return last && putFile.delete() ? 0xA0 : 0xC4;
                }
                putOutput = new FileOutputStream(putFile);
            }
            if (at > 0) {
                int length = ((packet[at + 1] & 0xFF) << 8 | packet[at + 2] & 0xFF) - 3;
                putOutput.write(packet, at + 3, length);
            }
            if (!last) {
                return 0x90;
            }
            endTransfers(false);
            return 0xA0;
        }

        /** Ends a GET or PUT in progress; an aborted PUT leaves no partial file. */
        private void endTransfers(boolean aborted) throws IOException {
            body = null;
            if (putOutput != null) {
                putOutput.close();
                putOutput = null;
                if (aborted) {
                    putFile.delete();
                }
            }
        }

        private String listing() {
            StringBuffer xml = new StringBuffer("<?xml version=\"1.0\"?>\n<folder-listing version=\"1.0\">\n");
            File[] files = folder.listFiles();
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            for (int i = 0; files != null && i < files.length; i++) {
                String name = escape(files[i].getName());
                if (files[i].isDirectory()) {
                    xml.append("<folder name=\"").append(name).append("\"/>\n");
                } else {
                    xml.append("<file name=\"").append(name).append("\" size=\"").append(files[i].length())
                            .append("\" modified=\"").append(format.format(new Date(files[i].lastModified()))).append("\"/>\n");
                }
            }
            return xml.append("</folder-listing>\n").toString();
        }

        private String escape(String name) {
            return name.replaceAll("&", "&amp;").replaceAll("'", "&apos;").replaceAll("\"", "&quot;").replaceAll("<", "&lt;");
        }

        /** Index of the header with this id among the packet's headers from start on, or -1. */
        private int find(byte[] packet, int start, int id) {
            int i = start;
            while (i < packet.length) {
                int header = packet[i] & 0xFF;
                if (header == id) {
                    return i;
                }
                if ((header & 0xC0) == 0xC0) {
                    i += 5;
                } else if ((header & 0xC0) == 0x80) {
                    i += 2;
                } else {
                    i += (packet[i + 1] & 0xFF) << 8 | packet[i + 2] & 0xFF;
                }
            }
            return -1;
        }

        /** The text of a header: a Name in UTF-16 with its closing 00 00, or a Type in bytes. */
        private String header(byte[] packet, int start, int id) {
            int at = find(packet, start, id);
            if (at < 0) {
                return null;
            }
            int length = ((packet[at + 1] & 0xFF) << 8 | packet[at + 2] & 0xFF) - 3;
            try {
                if (id == 0x01) {
                    return new String(packet, at + 3, Math.max(length - 2, 0), "UTF-16BE");
                }
                return new String(packet, at + 3, length, "ISO-8859-1");
            } catch (IOException e) {
                return null;
            }
        }

        private byte[] readPacket() throws IOException {
            byte[] head = new byte[3];
            if (!readFully(head, 0, 3)) {
                return null;
            }
            byte[] packet = new byte[(head[1] & 0xFF) << 8 | head[2] & 0xFF];
            System.arraycopy(head, 0, packet, 0, 3);
            return readFully(packet, 3, packet.length - 3) ? packet : null;
        }

        private boolean readFully(byte[] buffer, int offset, int length) throws IOException {
            while (length > 0) {
                int read = input.read(buffer, offset, length);
                if (read < 0) {
                    return false;
                }
                offset += read;
                length -= read;
            }
            return true;
        }

        private void respond(int code) throws IOException {
            output.write(new byte[] {(byte) code, 0, 3});
            output.flush();
        }
    }

    private static byte[] read(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream input = new FileInputStream(file);
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) > 0;) {
            bytes.write(buffer, 0, read);
        }
        input.close();
        return bytes.toByteArray();
    }
}
