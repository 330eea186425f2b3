/*
 * Stand-in for the application's server, which cannot be had here. It answers the one endpoint
 * (/mobile2/do.php) the MIDlet posts to, from accounts held in memory and seeded from a data file
 * (stubs/accounts.txt), as ../shared/PROTOCOL.md sums up the client's callers.
 *
 * Start: java stubs/StandInServer.java [port] [data file]   (defaults 8080, stubs/accounts.txt)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {

    static class Contact {
        String title, vid, phone, email, count = "0", version = "1", token = "", score = "0";
    }

    static class Group {
        String name, id;
        List<String> members = new ArrayList<>();
    }

    static class Mail {
        int id;
        String sender, subject, body;
        long time;
    }

    static class Account {
        String id, password, name, email, credits, number, message, noticeText = "";
        int mood;
        long photo = 1, noticePhoto = 1, stamp = 1;
        List<Contact> contacts = new ArrayList<>();
        List<Group> groups = new ArrayList<>();
        List<Mail> mail = new ArrayList<>();
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final File photoDir;
    int nextMailId = 1;
    int nextGroupId = 100;

    StandInServer(File data) throws IOException {
        photoDir = new File(data.getAbsoluteFile().getParentFile(), "photos");
        Account a = null;
        for (String line : Files.readAllLines(data.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "account":
                    a = new Account();
                    a.id = f[1]; a.password = f[2]; a.name = f[3]; a.email = f[4]; a.credits = f[5];
                    a.number = f[6]; a.mood = Integer.parseInt(f[7]); a.message = f[8];
                    a.photo = Long.parseLong(f[9]);
                    accounts.put(a.id, a);
                    break;
                case "notice":
                    a.noticePhoto = Long.parseLong(f[1]); a.noticeText = f[2];
                    break;
                case "contact":
                    Contact c = new Contact();
                    c.title = f[1]; c.vid = f[2]; c.phone = f[3]; c.email = f[4];
                    a.contacts.add(c);
                    break;
                case "group":
                    Group g = new Group();
                    g.name = f[1]; g.id = "" + nextGroupId++;
                    for (String m : f[2].split(",")) if (!m.isEmpty()) g.members.add(m);
                    a.groups.add(g);
                    break;
                case "mail":
                    Mail m = new Mail();
                    m.id = nextMailId++; m.sender = f[1]; m.subject = f[2]; m.time = Long.parseLong(f[3]);
                    // [* *] marks emphasis and [[ ]] a link in the data file.
                    m.body = f[4].replace("[*", "\u001c").replace("*]", "\u001e")
                            .replace("[[", "\u001d").replace("]]", "\u001f").replace("\\n", "\n");
                    a.mail.add(0, m);
                    break;
                default:
                    throw new IOException("bad line: " + line);
            }
        }
    }

    /** Reverses StringEncrypter.encrypt: AES-128/ECB under the zero-padded key, cut to length. */
    static String decrypt(String key, String base64, String length) {
        if (base64 == null || length == null) return null;
        try {
            byte[] k = new byte[16];
            byte[] kb = key.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(kb, 0, k, 0, Math.min(16, kb.length));
            byte[] c = Base64.getDecoder().decode(base64);
            byte[] padded = new byte[(c.length + 15) / 16 * 16];
            System.arraycopy(c, 0, padded, 0, c.length);
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(k, "AES"));
            String text = new String(cipher.doFinal(padded), StandardCharsets.UTF_8);
            int n = Integer.parseInt(length);
            return text.length() < n ? text : text.substring(0, n);
        } catch (Exception e) {
            return null;
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.ISO_8859_1),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.ISO_8859_1));
            }
        }
        return form;
    }

    static String fromBase64(String s) {
        return s == null ? "" : new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }

    /** One answer: the result code for the header and the body. */
    static class Answer {
        final int code;
        final byte[] body;

        Answer(int code, String text) {
            this(code, text.getBytes(StandardCharsets.UTF_8));
        }

        Answer(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }
    }

    synchronized Answer handle(Map<String, String> f) throws IOException {
        String action = String.valueOf(f.get("Action"));
        Account a = accounts.get(f.get("VelletiaID"));
        if (a == null) return new Answer(402, "Unknown Velletia ID");
        if (!a.id.equals(decrypt(a.password, f.get("VelletiaIDEn"), f.get("VelletiaIDEnLength")))
                || (action.equals("login")
                        && !a.password.equals(decrypt(a.password, f.get("Passwd"), f.get("PasswdLength"))))) {
            return new Answer(402, "Wrong password");
        }
        String key = a.password;
        switch (action) {
            case "login":
                return new Answer(200, accountReply(a));
            case "sync":
                sync(a, f);
                return new Answer(200, accountReply(a));
            case "call":
            case "VM": {
                String from = decrypt(key, f.get("From"), f.get("FromLength"));
                String to = decrypt(key, f.get("To"), f.get("ToLength"));
                String what = action.equals("VM") ? "voice mail" : "call";
                System.out.println(what.toUpperCase() + " account=" + a.id + " from=" + from + " to=" + to);
                return new Answer(200, (action.equals("VM") ? "Voice mail for " : "Calling ") + to);
            }
            case "sms": {
                String to = decrypt(key, f.get("To"), f.get("ToLength"));
                String text = decrypt(key, f.get("Text"), f.get("TextLength"));
                System.out.println("SMS account=" + a.id + " from=" + decrypt(key, f.get("From"), f.get("FromLength")) + " to=" + to + " text=" + text);
                return new Answer(200, "SMS sent to " + to);
            }
            case "getemailheader": {
                deleteMail(a, f.get("DeleteEmail"));
                String list = headers(a, f);
                System.out.println("HEADERS account=" + a.id + " direction=" + f.get("Direction") + " start="
                        + f.get("StartId") + " deleted=" + f.get("DeleteEmail") + " sent=" + list.substring(0, list.indexOf('\n')));
                return new Answer(200, list);
            }
            case "getemailbody":
                deleteMail(a, f.get("DeleteEmail"));
                for (Mail m : a.mail) {
                    if (String.valueOf(m.id).equals(f.get("EmailId"))) return new Answer(200, m.body);
                }
                return new Answer(400, "No such email");
            case "sendemail":
                return new Answer(200, sendMail(a, f));
            case "getphoto": {
                File photo = new File(photoDir, f.get("photo_id") + ".png");
                if (!photo.isFile()) return new Answer(400, "No photo");
                return new Answer(200, Files.readAllBytes(photo.toPath()));
            }
            default:
                return new Answer(400, "Unknown action " + action);
        }
    }

    String accountReply(Account a) {
        StringBuilder sb = new StringBuilder();
        sb.append("x^").append(a.noticePhoto).append('^').append(a.stamp).append('^').append(a.noticeText).append("^|");
        sb.append(a.name).append("^^").append(a.id).append("^^").append(a.email).append('^').append(a.credits)
                .append('^').append(a.number).append("^ ^ ^ ^x^x^x^").append(2001 + a.mood).append('^')
                .append(a.message).append('^').append(a.photo).append('^').append(a.stamp).append("^|");
        sb.append(a.contacts.size()).append('^');
        for (Contact c : a.contacts) {
            Account user = accounts.get(c.vid);
            sb.append(c.title).append('^').append(c.vid).append('^').append(c.phone).append('^').append(c.email)
                    .append('^').append(c.count).append('^').append(c.version).append('^').append(c.token)
                    .append('^').append(c.score).append('^');
            if (user != null) {
                sb.append(2001 + user.mood).append('^').append(user.message).append('^').append(user.photo)
                        .append('^').append(user.stamp).append('^');
            } else {
                sb.append("^^1^^");
            }
        }
        sb.append('|').append(a.groups.size()).append('^');
        for (Group g : a.groups) {
            sb.append(g.name).append('^').append(g.id).append('^').append(g.members.size()).append('^');
            for (String m : g.members) sb.append(m).append('~');
            sb.append('^');
        }
        return sb.toString();
    }

    void sync(Account a, Map<String, String> f) {
        a.mood = Integer.parseInt(f.get("mood_id")) - 2001;
        a.message = fromBase64(f.get("personal_msg"));
        a.number = f.get("velletia_number");
        String[] c = fromBase64(f.get("contacts_data")).split("\\^", -1);
        List<Contact> contacts = new ArrayList<>();
        for (int i = 0; i + 9 <= c.length; i += 9) {
            if (c[i + 8].equals("1")) continue; // deleted on the phone
            Contact x = new Contact();
            x.title = c[i]; x.vid = c[i + 1]; x.phone = c[i + 2]; x.email = c[i + 3];
            x.count = c[i + 4]; x.version = c[i + 5]; x.token = c[i + 6]; x.score = c[i + 7];
            contacts.add(x);
        }
        a.contacts = contacts;
        String g = fromBase64(f.get("groups_data"));
        List<Group> groups = new ArrayList<>();
        int pos = 0;
        while (pos < g.length()) {
            String[] head = new String[4];
            for (int i = 0; i < 4; i++) {
                int end = g.indexOf('^', pos);
                head[i] = g.substring(pos, end);
                pos = end + 1;
            }
            int end = g.indexOf('^', pos);
            Group x = new Group();
            x.name = head[0];
            x.id = head[1].isEmpty() || head[1].equals("0") ? "" + nextGroupId++ : head[1];
            for (String m : g.substring(pos, end).split("~")) if (!m.isEmpty()) x.members.add(m);
            pos = end + 1;
            if (!head[2].equals("1")) groups.add(x); // sortOrder 1 marks a deleted group
        }
        a.groups = groups;
        a.stamp++;
        System.out.println("SYNC account=" + a.id + " contacts=" + contacts.size() + " groups=" + groups.size()
                + " mood=" + a.mood + " message=" + a.message + " number=" + a.number);
    }

    static void deleteMail(Account a, String ids) {
        if (ids == null) return;
        for (String id : ids.split(";")) a.mail.removeIf(m -> String.valueOf(m.id).equals(id));
    }

    static String headers(Account a, Map<String, String> f) {
        int count = Integer.parseInt(f.get("Count"));
        String dir = f.getOrDefault("Direction", "");
        int start = dir.isEmpty() ? 0 : Integer.parseInt(f.get("StartId"));
        List<Mail> picked = new ArrayList<>();
        for (Mail m : a.mail) { // newest first
            if (dir.equals("Up") && m.id <= start) continue;
            if (dir.equals("Down") && m.id >= start) continue;
            picked.add(m);
        }
        if (dir.equals("Up")) {
            picked = picked.subList(Math.max(0, picked.size() - count), picked.size());
        } else if (picked.size() > count) {
            picked = picked.subList(0, count);
        }
        StringBuilder sb = new StringBuilder().append(picked.size()).append('\n');
        for (Mail m : picked) {
            sb.append(m.id).append('\t').append(m.sender).append("\t\t").append(m.subject).append('\t')
                    .append(m.time).append('\n');
        }
        return sb.toString();
    }

    String sendMail(Account a, Map<String, String> f) {
        String key = a.password;
        String to = decrypt(key, f.get("ToEmail"), f.get("ToEmailLength"));
        String subject = decrypt(key, f.get("Subject"), f.get("SubjectLength"));
        String body = decrypt(key, f.get("Body"), f.get("BodyLength"));
        String all = to;
        for (String copy : new String[] {"CcEmail", "BccEmail"}) {
            if (f.containsKey(copy)) all += " " + decrypt(key, f.get(copy), f.get(copy + "Length"));
        }
        int delivered = 0;
        for (Account r : accounts.values()) {
            if (all.toLowerCase().contains(r.email.toLowerCase())) {
                Mail m = new Mail();
                m.id = nextMailId++; m.sender = a.name + " <" + a.email + ">"; m.subject = subject; m.body = body;
                m.time = System.currentTimeMillis() / 1000;
                r.mail.add(0, m);
                delivered++;
            }
        }
        System.out.println("EMAIL account=" + a.id + " to=" + all.trim() + " subject=" + subject + " delivered=" + delivered);
        return "Email sent";
    }

    void serve(HttpExchange ex) throws IOException {
        Answer answer;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            answer = handle(parseForm(buf.toString(StandardCharsets.ISO_8859_1)));
        } catch (Exception e) {
            e.printStackTrace();
            answer = new Answer(400, "Bad request: " + e);
        }
        ex.getResponseHeaders().set("X-Velletia-Response_Code", "" + answer.code);
        ex.sendResponseHeaders(200, answer.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer.body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer state = new StandInServer(new File(args.length > 1 ? args[1] : "stubs/accounts.txt"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/mobile2/do.php", state::serve);
        server.start();
        System.out.println("stand-in server on http://127.0.0.1:" + port + "/mobile2/do.php");
    }
}
