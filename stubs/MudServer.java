/*
 * Stand-in for the game servers DalleNor connects to: a small MUD and a small BBS, so that the
 * app can be tried and tested here. It is not part of the app, and it listens on 127.0.0.1 only.
 *
 *   java stubs/MudServer.java [port]
 *
 * The MUD listens on the port (0 picks a free one), the BBS on the next free one; the first line
 * printed names both. The MUD asks for TTYPE (the MTTS cycle) and NAWS, a name, then a password
 * with WILL ECHO and WONT ECHO after it, ends prompts with GA (EOR once agreed) and answers look,
 * say, who, client (what the client told it), charset latin1|utf8|cp437 and quit. The BBS asks for
 * character mode at once (WILL ECHO, WILL SGA), echoes each key, and clears the screen and
 * positions the cursor to draw a login and a menu whose rows it updates as keys come in.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.Charset;
import java.util.*;

public class MudServer {
    static final int IAC = 255, DONT = 254, DO = 253, WONT = 252, WILL = 251, SB = 250, GA = 249, SE = 240,
        EOR_MARK = 239, ECHO = 1, SGA = 3, TTYPE = 24, EOR = 25, NAWS = 31;
    static final List<Client> players = Collections.synchronizedList(new ArrayList<>());

    public static void main(String[] args) throws IOException {
        InetAddress local = InetAddress.getLoopbackAddress();
        ServerSocket mud = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 4000, 50, local);
        ServerSocket bbs;
        try {
            bbs = new ServerSocket(mud.getLocalPort() == 0 ? 0 : mud.getLocalPort() + 1, 50, local);
        } catch (BindException e) {
            bbs = new ServerSocket(0, 50, local);
        }
        System.out.println("MUD on 127.0.0.1 port " + mud.getLocalPort() + ", BBS on port " + bbs.getLocalPort());
        System.out.flush();
        ServerSocket b = bbs;
        new Thread(() -> accept(b, true)).start();
        accept(mud, false);
    }

    static void accept(ServerSocket server, boolean bbs) {
        while (true) {
            try {
                Socket s = server.accept();
                Client c = bbs ? new Bbs(s) : new Mud(s);
                new Thread(c::run).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** One connection: telnet parsing of what comes in; subclasses get whole lines or keys. */
    abstract static class Client {
        final Socket socket;
        final OutputStream out;
        Charset charset = Charset.forName("UTF-8");
        String name = "";

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = socket.getOutputStream();
        }

        abstract void start() throws IOException;
        abstract void key(int b) throws IOException;
        /**
         * Options are ignored by default, and Mud acts only on WILL TTYPE and DO EOR, so any other
         * offer or request gets no reply here, unlike a telnet server following the standard,
         * which refuses what it does not support with DONT or WONT.
         */
        void option(int command, int option) throws IOException {}
        void subnegotiation(byte[] data) {}

        void run() {
            try (socket) {
                start();
                InputStream in = socket.getInputStream();
                int b;
                while ((b = in.read()) >= 0) {
                    if (b != IAC) { key(b); continue; }
                    int cmd = in.read();
                    if (cmd == IAC) key(IAC);
                    else if (cmd >= WILL && cmd <= DONT) option(cmd, in.read());
                    else if (cmd == SB) {
                        ByteArrayOutputStream sub = new ByteArrayOutputStream();
                        // Up to IAC SE; IAC IAC inside is a data byte 255.
                        for (int c; (c = in.read()) >= 0; sub.write(c)) {
                            if (c == IAC && (c = in.read()) == SE) break;
                        }
                        subnegotiation(sub.toByteArray());
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                players.remove(this);
            }
        }

        synchronized void send(String text) throws IOException {
            // Text goes out in the connection's charset with no doubling of byte 255, which the
            // telnet standard sends as IAC IAC.
            out.write(text.replace("\n", "\r\n").getBytes(charset));
            out.flush();
        }

        synchronized void command(int... bytes) throws IOException {
            for (int x : bytes) out.write(x);
            out.flush();
        }
    }

    static class Mud extends Client {
        final StringBuilder line = new StringBuilder();
        final ByteArrayOutputStream raw = new ByteArrayOutputStream();
        final List<String> types = new ArrayList<>();
        int width, height;
        boolean eor, lastCr;
        String stage = "name";

        Mud(Socket s) throws IOException { super(s); }

        void start() throws IOException {
            command(IAC, DO, TTYPE, IAC, DO, NAWS, IAC, WILL, EOR);
            send("Welcome to the stand-in MUD.\nWhat is your name? ");
            prompt();
        }

        void prompt() throws IOException { command(IAC, eor ? EOR_MARK : GA); }

        void option(int command, int option) throws IOException {
            if (command == WILL && option == TTYPE) command(IAC, SB, TTYPE, 1, IAC, SE);
            if (command == DO && option == EOR) eor = true;
        }

        void subnegotiation(byte[] data) {
            if (data.length > 1 && data[0] == TTYPE && data[1] == 0) {
                String type = new String(data, 2, data.length - 2, charset);
                // MTTS: ask again until the answer repeats.
                if (types.contains(type)) return;
                types.add(type);
                try { command(IAC, SB, TTYPE, 1, IAC, SE); } catch (IOException e) { }
            } else if (data.length == 5 && data[0] == NAWS) {
                width = (data[1] & 255) << 8 | data[2] & 255;
                height = (data[3] & 255) << 8 | data[4] & 255;
            }
        }

        void key(int b) throws IOException {
            boolean afterCr = lastCr;
            lastCr = b == '\r';
            if (b == '\r' || b == '\n') {
                if (b == '\n' && afterCr) return;
                String text = new String(raw.toByteArray(), charset).trim();
                raw.reset();
                line(text);
            } else if (b != 0) raw.write(b);
        }

        void line(String text) throws IOException {
            switch (stage) {
                case "name" -> {
                    if (text.isEmpty()) { send("What is your name? "); prompt(); return; }
                    name = text;
                    stage = "password";
                    send("Password: ");
                    command(IAC, WILL, ECHO);
                    prompt();
                }
                case "password" -> {
                    stage = "playing";
                    command(IAC, WONT, ECHO);
                    players.add(this);
                    send("\nWelcome, " + name + ". Commands: look, say, who, client, charset, quit.\n> ");
                    prompt();
                }
                default -> play(text);
            }
        }

        void play(String text) throws IOException {
            String[] words = text.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0].toLowerCase()) {
                case "look" -> {
                    char rule = charset.newEncoder().canEncode('\u2500') ? '\u2500' : '-';
                    send("A plain room\n" + String.valueOf(rule).repeat(20) + "\nHere: " + names() + ".\n");
                }
                case "say" -> {
                    send("You say, \"" + rest + "\"\n");
                    for (Client other : others()) other.send("\n" + name + " says, \"" + rest + "\"\n> ");
                }
                case "who" -> send(players.size() + " playing: " + names() + ".\n");
                case "client" -> send("Terminal types: " + String.join(", ", types) + ". Window: " + width
                    + " x " + height + ".\n");
                case "charset" -> {
                    Map<String, String> known = Map.of("latin1", "ISO-8859-1", "utf8", "UTF-8", "cp437", "IBM437");
                    if (!known.containsKey(rest)) { send("Say charset latin1, utf8 or cp437.\n"); break; }
                    charset = Charset.forName(known.get(rest));
                    send("Now sending " + charset.name() + ".\n");
                }
                case "quit" -> {
                    send("Goodbye, " + name + ".\n");
                    socket.close();
                    return;
                }
                case "" -> { }
                default -> send("I don't know how to " + words[0] + ".\n");
            }
            send("> ");
            prompt();
        }

        String names() {
            synchronized (players) {
                return String.join(", ", players.stream().map(p -> p.name).toList());
            }
        }

        List<Client> others() {
            synchronized (players) {
                return players.stream().filter(p -> p != this).toList();
            }
        }
    }

    static class Bbs extends Client {
        final StringBuilder field = new StringBuilder();
        String stage = "name";
        int count;
        boolean lastCr;

        Bbs(Socket s) throws IOException { super(s); }

        static String at(int row, int col) { return "\033[" + row + ";" + col + "H"; }

        void start() throws IOException {
            command(IAC, WILL, ECHO, IAC, WILL, SGA);
            send("\033[2J" + at(1, 1) + "Stand-in BBS" + at(3, 1) + "Name:" + at(4, 1));
        }

        void key(int b) throws IOException {
            boolean afterCr = lastCr;
            lastCr = b == '\r';
            if ((b == 0 || b == '\n') && afterCr) return;
            if (stage.equals("menu")) { menu(b); return; }
            if (b == '\r') {
                if (field.length() == 0) return;
                if (stage.equals("name")) {
                    name = field.toString();
                    stage = "password";
                    send(at(6, 1) + "Password:" + at(7, 1));
                } else {
                    stage = "menu";
                    drawMenu("none");
                }
                field.setLength(0);
            } else if (b == 8 || b == 127) {
                if (field.length() == 0) return;
                field.setLength(field.length() - 1);
                send("\b \b");
            } else if (b >= ' ') {
                field.append((char) b);
                send(stage.equals("password") ? "*" : String.valueOf((char) b));
            }
        }

        void drawMenu(String last) throws IOException {
            send("\033[2J" + at(1, 1) + "Main menu for " + name + at(3, 1) + "C  Count up: " + count
                + at(4, 1) + "Q  Quit" + at(6, 1) + "Last key: " + last + at(8, 1));
        }

        /** Hot keys: the key is echoed in the field on row 8, and the rows it changes are redrawn. */
        void menu(int b) throws IOException {
            String last = b == '\r' ? "Enter" : b == 8 || b == 127 ? "Backspace" : String.valueOf((char) b);
            String echo = b >= ' ' && b != 127 ? last : "";
            if (Character.toLowerCase(b) == 'q') {
                send("\033[2J" + at(1, 1) + "Goodbye.");
                socket.close();
                return;
            }
            if (Character.toLowerCase(b) == 'c') send(at(3, 1) + "\033[KC  Count up: " + ++count);
            send(at(6, 1) + "\033[KLast key: " + last + at(8, 1) + "\033[K" + echo);
        }
    }
}
