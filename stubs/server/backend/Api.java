// A stand-in of the app's backend server (test code): what each endpoint does.
package backend;

import static backend.Json.obj;

import backend.Model.Family;
import backend.Model.Invite;
import backend.Model.Lead;
import backend.Model.Location;
import backend.Model.LoginLink;
import backend.Model.Member;
import backend.Model.Message;
import backend.Model.Offender;
import backend.Model.Phone;
import backend.Model.Purchase;
import backend.Model.Request;
import backend.Model.Session;
import backend.Model.Transaction;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * The endpoints of the backend stand-in (see the README's section "The backend stand-in"): each
 * takes the parameters the app sent and answers the reply the app reads, from and into the
 * Backend's records. An error is an {@link ApiError}: Backend answers it as
 * {"Status": n, "Message": text}.
 */
final class Api {

    static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

    /** An answer with a Status other than 200 and a message the user can read. */
    static final class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Backend b;

    Api(Backend backend) {
        this.b = backend;
    }

    /** Answers one call; null when the path is no endpoint. */
    Map<String, Object> call(String path, Map<String, String> p) {
        if (path.startsWith("/offenders/getOffenderDetails/")) {
            return offenderDetails(path.substring("/offenders/getOffenderDetails/".length()));
        }
        switch (path) {
            case "/api/mobile/v2/getLoginType": return getLoginType(p);
            case "/api/mobile/checkLogin": return checkLogin(p);
            case "/api/mobile/v2/login": return login(p);
            case "/api/mobile/v2/exchangeToken": return exchangeToken(p);
            case "/api/mobile/v2/signup": return signup(p);
            case "/api/mobile/forgotPassword": return forgotPassword(p);
            case "/api/mobile/v2/associatePassword": return associatePassword(p);
            case "/api/mobile/v2/sendConfirmInvite": return sendConfirmInvite(p);
            case "/api/mobile/registerDevice": return registerDevice(p);
            case "/api/mobile/getFamilyInfo": return getFamilyInfo(p);
            case "/api/mobile/saveLocation": return saveLocation(p);
            case "/api/mobile/v2/inviteFamilyMember": return inviteFamilyMember(p);
            case "/api/mobile/v2/inviteNewFamilyMembers": return inviteNewFamilyMembers(p);
            case "/api/mobile/v2/editFamilyMember": return editFamilyMember(p);
            case "/api/mobile/v2/deleteFamilyMember": return deleteFamilyMember(p);
            case "/api/mobile/v2/deleteAccount": return deleteAccount(p);
            case "/api/mobile/uploadImage": return uploadImage(p);
            case "/api/mobile/sendInstantUpdateInvite": return instantUpdateInvite(p, false);
            case "/api/mobile/resendInstantUpdateInvite": return instantUpdateInvite(p, true);
            case "/api/mobile/purchaseInstantUpdate": return purchase(p, "instant");
            case "/api/mobile/purchaseZoombak": return purchase(p, "zoombak");
            case "/api/mobile/v2/startLocationUpdate": return startLocationUpdate(p);
            case "/api/mobile/v2/pollLocationUpdate": return pollLocationUpdate(p);
            case "/api/mobile/getLocationHistory": return getLocationHistory(p);
            case "/api/mobile/v2/sendStaleLocationEmail": return sendStaleLocationEmail(p);
            case "/api/mobile/v2/sendMessage": return sendMessage(p);
            case "/api/mobile/v2/getMessages": return getMessages(p);
            case "/api/mobile/v2/sendCheckin": return sendStatus(p, "S", "I am safe");
            case "/api/mobile/v2/sendPanic": return sendStatus(p, "H", "I need help");
            case "/api/mobile/v2/startRequestCheckin": return startRequestCheckin(p);
            case "/api/mobile/v2/getFCPrefs": return getFCPrefs(p);
            case "/api/mobile/v2/saveFCPrefs": return saveFCPrefs(p);
            case "/api/mobile/v2/onStar": return onStar(p);
            case "/api/mobile/v2/saveHomeLead": return saveHomeLead(p);
            case "/offenders/getOffenderListForCenter": return offenderList(p);
            case "/api/mobile/logAndroidNotice": return ok("Received");
            default: return null;
        }
    }

    // ---- sign-in

    private Map<String, Object> getLoginType(Map<String, String> p) {
        String login = p.getOrDefault("login", "").trim();
        if (login.isEmpty()) {
            throw new ApiError(400, "Please enter your email or family PIN.");
        }
        Member m = b.memberByEmail(login);
        if (m != null) {
            Map<String, Object> r = withAdmin(ok("OK"), m.family);
            if (m.password != null) {
                r.put("LoginType", "E");
                r.put("FirstName", m.firstName);
                return r;
            }
            Invite invite = b.invite(m);
            Member by = invite != null && invite.invitedBy != null ? invite.invitedBy : m.family.admin();
            SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            date.setTimeZone(TimeZone.getTimeZone("UTC"));
            long time = invite != null ? invite.time : now();
            r.put("LoginType", "I");
            r.put("InviteFirstName", m.firstName);
            r.put("InviteLastName", m.lastName);
            r.put("AdminFirstName", by != null ? by.firstName : "");
            r.put("AdminLastName", by != null ? by.lastName : "");
            r.put("InviteDate", date.format(new Date(time * 1000)));
            r.put("InviteZone", "+0000");
            return r;
        }
        Family f = b.familyByPin(login);
        if (f != null) {
            Map<String, Object> r = withAdmin(ok("OK"), f);
            r.put("LoginType", "P");
            return r;
        }
        Map<String, Object> r = ok("OK");
        r.put("LoginType", "U");
        return r;
    }

    /** The admin's names, under the keys LoginActivity and AddFamilyActivity read. */
    private static Map<String, Object> withAdmin(Map<String, Object> r, Family f) {
        Member admin = f.admin();
        String first = admin != null ? admin.firstName : "";
        String last = admin != null ? admin.lastName : "";
        r.put("AdminFirstName", first);
        r.put("AdminLastName", last);
        r.put("AdminFirst", first);
        r.put("AdminLast", last);
        return r;
    }

    /** The member a login (email or family PIN) and password (or personal PIN) name. */
    private Member signIn(Map<String, String> p) {
        String login = p.getOrDefault("login", "").trim();
        String password = p.getOrDefault("password", "");
        Member m = b.memberByEmail(login);
        if (m != null) {
            if (m.password == null) {
                throw new ApiError(403, "Please accept the invite sent to " + m.email + " first.");
            }
            if (!m.password.equals(password)) {
                throw new ApiError(403, "The password is incorrect.");
            }
            return m;
        }
        Family f = b.familyByPin(login);
        if (f != null) {
            for (Member fm : f.members) {
                if (password.equals(fm.personalPin)) {
                    return fm;
                }
            }
            throw new ApiError(403, "The personal PIN is incorrect.");
        }
        throw new ApiError(404, "No account was found for " + login + ".");
    }

    private Map<String, Object> checkLogin(Map<String, String> p) {
        Member m = signIn(p);
        List<Object> family = new ArrayList<>();
        for (Member fm : m.family.members) {
            family.add(obj("FirstName", fm.firstName, "LastName", fm.lastName, "PersonalPin", fm.personalPin));
        }
        Map<String, Object> r = ok("OK");
        r.put("IsAdmin", m.admin);
        r.put("Family", family);
        r.put("FamilyPin", m.family.pin);
        r.put("PersonalPin", m.personalPin);
        return r;
    }

    private Map<String, Object> login(Map<String, String> p) {
        return session(signIn(p));
    }

    private Map<String, Object> exchangeToken(Map<String, String> p) {
        LoginLink link = b.takeLink(p.get("login_hash"), p.get("login_secret"));
        if (link == null) {
            throw new ApiError(403, "This login link is not valid any more.");
        }
        return session(link.member);
    }

    private Map<String, Object> session(Member m) {
        Session s = b.login(m);
        Map<String, Object> r = ok("OK");
        r.put("UserId", m.id);
        r.put("Token", s.token);
        r.put("TokenSecret", s.secret);
        return r;
    }

    private Map<String, Object> signup(Map<String, String> p) {
        String email = p.getOrDefault("login", "").trim();
        String password = p.getOrDefault("password", "");
        if (!email.contains("@")) {
            throw new ApiError(400, "Please enter a valid email address.");
        }
        if (password.isEmpty()) {
            throw new ApiError(400, "Please enter a password.");
        }
        if (!password.equals(p.get("confirm_password"))) {
            throw new ApiError(400, "The passwords do not match.");
        }
        if (b.memberByEmail(email) != null) {
            throw new ApiError(409, "An account with " + email + " already exists.");
        }
        Member m = b.addAccount(email, password, "", "");
        setName(m, p.getOrDefault("name", ""));
        m.phone = emptyToNull(p.get("phone"));
        return session(m);
    }

    private Map<String, Object> forgotPassword(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        Member m = b.memberByEmail(email);
        if (m == null || m.password == null) {
            throw new ApiError(404, "No account was found for " + email + ".");
        }
        LoginLink link = b.loginLink(m);
        b.send("email", m.email, "Your password",
                "Hi " + m.firstName + ", sign in with this link and choose a new password: " + link.url(), link);
        return ok("We sent an email to " + email + " to reset your password.");
    }

    private Map<String, Object> associatePassword(Map<String, String> p) {
        Member m = b.memberByEmail(p.getOrDefault("login", "").trim());
        if (m == null) {
            throw new ApiError(404, "No member was found for " + p.get("login") + ".");
        }
        boolean adminOk = false;
        for (Member fm : m.family.members) {
            adminOk |= fm.admin && fm.password != null && fm.password.equals(p.get("admin_password"));
        }
        if (!adminOk) {
            throw new ApiError(403, "The administrator's password is incorrect.");
        }
        setPassword(m, p.getOrDefault("new_password", ""), p.get("confirm_password"));
        return ok("The password was saved.");
    }

    private Map<String, Object> sendConfirmInvite(Map<String, String> p) {
        String login = p.getOrDefault("email", "").trim();
        Member m = b.memberByEmail(login);
        if (m == null) {
            m = b.member(login);
        }
        if (m == null || b.invite(m) == null) {
            throw new ApiError(404, "No invite was found for " + login + ".");
        }
        sendInvite(m, b.invite(m).invitedBy);
        return ok("We sent the invite again to " + m.email + ".");
    }

    // ---- family sync

    private Map<String, Object> registerDevice(Map<String, String> p) {
        Member me = auth(p);
        Model.Device d = null;
        for (Model.Device old : me.devices) {
            if (old.udid() != null && old.udid().equals(p.get("device_udid"))) {
                d = old;
            }
        }
        if (d == null) {
            d = new Model.Device();
            d.member = me;
            me.devices.add(d);
        }
        d.params.clear();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().startsWith("oauth_")) {
                d.params.put(e.getKey(), e.getValue());
            }
        }
        return ok("The device was registered.");
    }

    private Map<String, Object> getFamilyInfo(Map<String, String> p) {
        Member me = auth(p);
        takeLocation(me, p);
        Family f = me.family;
        List<Object> members = new ArrayList<>();
        for (Member m : f.members) {
            members.add(memberInfo(m));
        }
        Map<String, Object> r = ok("OK");
        r.put("FamilyMemberInfo", members);
        r.put("Stale", f.staleSeconds != null ? obj("time", f.staleSeconds) : obj());
        r.put("Map", new LinkedHashMap<String, Object>(me.mapPrefs));
        r.put("InstantUpdate", obj("price", f.instantPrice, "left", f.instantLeft, "paid", f.instantPaid));
        r.put("HostPart", Backend.HOST);
        r.put("OnStar", obj("paid", f.onStarPaid, "show", f.onStarShow));
        r.put("Home", obj("show", f.homeShow));
        return r;
    }

    private static Map<String, Object> memberInfo(Member m) {
        List<Object> devices = new ArrayList<>();
        for (Model.Device d : m.devices) {
            devices.add(obj("type", "android", "odl", m.odl));
        }
        if (m.instantPhone != null) {
            // an instant update phone has no app: its carrier locates it ("N", not on-demand by the app)
            devices.add(obj("type", "instant", "odl", "N", "status", m.instantStatus, "token", m.instantPhone));
        }
        List<Object> comm = new ArrayList<>();
        if (m.phone != null) {
            comm.add(obj("channel", "Voice", "value", m.phone, "type", "Mobile"));
        }
        if (m.contactEmail != null) {
            comm.add(obj("channel", "Email", "value", m.contactEmail, "type", "Home"));
        }
        Map<String, Object> r = obj(
                "id", m.id,
                "firstName", m.firstName,
                "lastName", m.lastName,
                "personalPin", m.personalPin,
                "sex", m.sex,
                "birthday", m.birthday,
                "isAdmin", m.admin,
                "deviceEnabled", true,
                "email", m.email,
                "picFileName", m.picFileName,
                "Devices", devices,
                "PersonalMessage", m.personalMessage,
                "MedicalInfo", m.medicalInfo,
                "LocationInfo", m.location == null ? null : List.of(location(m.location)),
                "AddressInfo", m.addressInfo,
                "CommunicationInfo", comm.isEmpty() ? null : comm,
                "PhysicianInfo", m.physicianInfo);
        if (m.status != null) {
            r.put("status", m.status);
            r.put("st", m.statusTime);
        }
        return r;
    }

    private static Map<String, Object> location(Location l) {
        return obj("lat", l.lat, "lon", l.lon, "accuracy", l.accuracy, "lt", l.time,
                "address1", l.address1, "address2", l.address2);
    }

    private Map<String, Object> saveLocation(Map<String, String> p) {
        Member me = auth(p);
        takeLocation(me, p);
        return ok("The location was saved.");
    }

    /** Stores the location the app sent with a call (lat, lon, accuracy, address1/2, locage ms). */
    private void takeLocation(Member m, Map<String, String> p) {
        if (p.get("lat") == null || p.get("lon") == null) {
            return;
        }
        Location l = new Location();
        l.lat = Double.parseDouble(p.get("lat"));
        l.lon = Double.parseDouble(p.get("lon"));
        l.accuracy = p.get("accuracy") != null ? Double.parseDouble(p.get("accuracy")) : 0;
        l.address1 = emptyToNull(p.get("address1"));
        l.address2 = emptyToNull(p.get("address2"));
        l.time = now() - (p.get("locage") != null ? Long.parseLong(p.get("locage")) / 1000 : 0);
        b.setLocation(m, l);
    }

    // ---- members

    private Map<String, Object> inviteFamilyMember(Map<String, String> p) {
        Member me = admin(auth(p));
        String email = emptyToNull(p.get("email"));
        String phone = emptyToNull(p.get("phone"));
        if (p.containsKey("userId")) {
            Member m = familyMember(me, p.get("userId"));
            if (email == null && phone == null) {
                throw new ApiError(400, "Please enter an email address or a phone number.");
            }
            if (m.password != null) {
                throw new ApiError(409, m.fullName() + " already has an account.");
            }
            if (email != null) {
                setLoginEmail(m, email);
            }
            if (phone != null && m.phone == null) {
                m.phone = phone;
            }
            invite(m, me, email != null, phone);
            return ok("We sent an invite to " + m.fullName() + ".");
        }
        Member m = addMember(me, p.getOrDefault("name", ""), email, phone);
        Map<String, Object> r = ok(m.fullName() + " was added to your family.");
        r.put("userId", m.id);
        return r;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> inviteNewFamilyMembers(Map<String, String> p) {
        Member me = admin(auth(p));
        List<Object> added = new ArrayList<>();
        for (Object o : (List<Object>) Json.parse(p.getOrDefault("family", "[]"))) {
            Map<String, Object> person = (Map<String, Object>) o;
            Member m = addMember(me, String.valueOf(person.get("name")),
                    first(person.get("email")), first(person.get("phone")));
            added.add(obj("name", m.fullName(), "userId", m.id));
        }
        Map<String, Object> r = ok(added.size() + " members were added to your family.");
        r.put("family", added);
        return r;
    }

    private Member addMember(Member admin, String name, String email, String phone) {
        if (name.trim().isEmpty()) {
            throw new ApiError(400, "Please enter a name.");
        }
        if (email != null && b.memberByEmail(email) != null) {
            throw new ApiError(409, email + " is already in use.");
        }
        Member m = b.addMember(admin.family, "", "");
        setName(m, name);
        m.phone = phone;
        if (email != null) {
            m.email = email;
        }
        invite(m, admin, email != null, phone);
        return m;
    }

    /** Records the invite of a member and sends it by email and/or text. */
    private void invite(Member m, Member by, boolean byEmail, String phone) {
        if (byEmail && m.password == null) {
            b.addInvite(m, by);
            sendInvite(m, by);
        }
        if (phone != null) {
            LoginLink link = b.loginLink(m);
            b.send("sms", digits(phone), "Invite",
                    by.firstName + " added you to the family. Join with this link: " + link.url(), link);
        }
    }

    private void sendInvite(Member m, Member by) {
        LoginLink link = b.loginLink(m);
        String from = by != null ? by.fullName() : "Your family";
        b.send("email", m.email, from + " invited you",
                "Hi " + m.firstName + ", " + from + " added you to the family. Join with this link: "
                        + link.url(), link);
    }

    private Map<String, Object> editFamilyMember(Map<String, String> p) {
        Member me = auth(p);
        Member m = p.containsKey("userId") ? familyMember(me, p.get("userId")) : me;
        if (m != me) {
            admin(me);
        }
        // checks first, so a refused edit changes nothing
        String newEmail = p.get("new_email");
        if (newEmail != null && !newEmail.equals(p.get("confirm_new_email"))) {
            throw new ApiError(400, "The email addresses do not match.");
        }
        if (p.containsKey("confirm_email") && !p.get("confirm_email").equals(p.get("email"))) {
            throw new ApiError(400, "The email addresses do not match.");
        }
        if (p.containsKey("new_password")) {
            if (m.password != null && !m.password.equals(p.get("old_password"))) {
                throw new ApiError(403, "The current password is incorrect.");
            }
            checkPassword(p.get("new_password"), p.get("confirm_new_password"));
        }
        if (p.containsKey("password")) {
            checkPassword(p.get("password"), p.get("confirm_password"));
        }
        if ("0".equals(p.get("admin")) && m.admin) {
            int admins = 0;
            for (Member fm : m.family.members) {
                admins += fm.admin ? 1 : 0;
            }
            if (admins == 1) {
                throw new ApiError(400, "A family needs at least one administrator.");
            }
        }
        for (Map.Entry<String, String> e : p.entrySet()) {
            String v = e.getValue();
            switch (e.getKey()) {
                case "first_name": m.firstName = v; break;
                case "last_name": m.lastName = v; break;
                case "name": setName(m, v); break;
                case "phone": m.phone = emptyToNull(v); break;
                case "email":
                    if (m.email != null || p.containsKey("confirm_email")) {
                        setLoginEmail(m, v);
                    } else {
                        m.contactEmail = emptyToNull(v);
                    }
                    break;
                case "new_email": setLoginEmail(m, v); break;
                case "new_password": m.password = v; b.dropInvite(m); break;
                case "password": m.password = v; b.dropInvite(m); break;
                case "admin": m.admin = "1".equals(v); break;
                case "map_offender": m.mapPrefs.put("so", flag(v)); break;
                case "map_hospital": m.mapPrefs.put("sh", flag(v)); break;
                case "map_police": m.mapPrefs.put("sp", flag(v)); break;
                case "map_fire": m.mapPrefs.put("sf", flag(v)); break;
                case "map_assist": m.mapPrefs.put("sa", flag(v)); break;
                default: break;
            }
        }
        return ok("Saved.");
    }

    private static void checkPassword(String password, String confirm) {
        if (password == null || password.isEmpty()) {
            throw new ApiError(400, "Please enter a password.");
        }
        if (!password.equals(confirm)) {
            throw new ApiError(400, "The passwords do not match.");
        }
    }

    private void setPassword(Member m, String password, String confirm) {
        checkPassword(password, confirm);
        m.password = password;
        b.dropInvite(m);
    }

    private void setLoginEmail(Member m, String email) {
        email = email.trim();
        if (!email.contains("@")) {
            throw new ApiError(400, "Please enter a valid email address.");
        }
        Member other = b.memberByEmail(email);
        if (other != null && other != m) {
            throw new ApiError(409, email + " is already in use.");
        }
        m.email = email;
    }

    private Map<String, Object> deleteFamilyMember(Map<String, String> p) {
        Member me = admin(auth(p));
        Member m = familyMember(me, p.get("userId"));
        // an administrator may remove themself too: the app then signs out
        b.removeMember(m);
        return ok(m.fullName() + " was removed from your family.");
    }

    private Map<String, Object> deleteAccount(Map<String, String> p) {
        Member me = auth(p);
        Member m = familyMember(me, p.get("userId"));
        if (m != me) {
            admin(me);
        }
        Model.Deletion d = new Model.Deletion();
        d.userId = m.id;
        d.email = m.email;
        d.reason = p.get("reason");
        b.deletions.add(d);
        // the family's only administrator takes the family with them
        int admins = 0;
        for (Member fm : m.family.members) {
            admins += fm.admin ? 1 : 0;
        }
        if (m.admin && admins == 1) {
            for (Member fm : new ArrayList<>(m.family.members)) {
                b.removeMember(fm);
            }
        } else {
            b.removeMember(m);
        }
        return ok("The account was deleted.");
    }

    /** The multipart upload of FileUpload: fields userId and OAuth; the file in "image" (bytes). */
    private Map<String, Object> uploadImage(Map<String, String> p) {
        Member me = auth(p);
        Member m = familyMember(me, p.get("userId"));
        if (m != me) {
            admin(me);
        }
        String image = p.get("image");
        if (image == null || image.isEmpty()) {
            throw new ApiError(400, "No image was sent.");
        }
        b.setPhoto(m, image.getBytes(StandardCharsets.ISO_8859_1));
        return ok("The photo was saved.");
    }

    // ---- instant update, purchases, locating

    private Map<String, Object> instantUpdateInvite(Map<String, String> p, boolean again) {
        Member me = auth(p);
        Member m = familyMember(me, p.get("userId"));
        String phone = digits(p.getOrDefault("phoneNumber", ""));
        if (phone.isEmpty()) {
            throw new ApiError(400, "Please enter a phone number.");
        }
        if (again && m.instantPhone == null) {
            throw new ApiError(404, m.fullName() + " has no invite to send again.");
        }
        Phone known = b.phone(phone);
        m.instantPhone = phone;
        m.instantStatus = known != null && known.answer != null ? known.answer : "P";
        b.send("sms", phone, "Instant update",
                me.fullName() + " asks to see your location when the family needs it. Reply YES to allow.", null);
        return ok("We sent the request to " + p.get("phoneNumber") + ".");
    }

    private Map<String, Object> purchase(Map<String, String> p, String kind) {
        Member me = auth(p);
        Purchase purchase = new Purchase();
        purchase.member = me;
        purchase.kind = kind;
        purchase.accepted = b.acceptsPurchases();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().startsWith("oauth_")) {
                purchase.params.put(e.getKey(), e.getValue());
            }
        }
        b.purchases.add(purchase);
        if (!purchase.accepted) {
            throw new ApiError(402, "The payment was declined. Your card was not charged.");
        }
        if ("instant".equals(kind)) {
            me.family.instantPaid = true;
        }
        return ok("Thank you for your purchase.");
    }

    private Map<String, Object> startLocationUpdate(Map<String, String> p) {
        Member me = auth(p);
        Member m = familyMember(me, p.get("userId"));
        Family f = me.family;
        if (!f.instantPaid) {
            if (f.instantLeft < 1) {
                throw new ApiError(402, "You have no instant updates left.");
            }
            f.instantLeft--;
        }
        Transaction t = new Transaction();
        t.id = b.nextId("t");
        t.requester = me;
        t.member = m;
        t.phone = m.instantPhone != null ? m.instantPhone : digits(m.phone == null ? "" : m.phone);
        b.transactions.add(t);
        Map<String, Object> r = ok("Locating " + m.firstName + "...");
        r.put("TransactionId", t.id);
        return r;
    }

    /** The first poll locates the phone: "A" with its location stored, or "E" if unreachable. */
    private Map<String, Object> pollLocationUpdate(Map<String, String> p) {
        Member me = auth(p);
        Transaction t = b.transaction(p.get("transactionId"));
        if (t == null || t.requester.family != me.family) {
            Map<String, Object> r = error(404, "No such location request.");
            r.put("TransactionStatus", "E");
            return r;
        }
        if ("P".equals(t.status)) {
            Phone phone = b.phone(t.phone);
            if (phone != null && phone.location != null && b.member(t.member.id) == t.member) {
                Location l = phone.location.copy();
                l.time = now();
                b.setLocation(t.member, l);
                t.status = "A";
            } else {
                t.status = "E";
            }
        }
        Map<String, Object> r = ok("A".equals(t.status) ? t.member.firstName + " was located."
                : t.member.firstName + "'s phone could not be reached.");
        r.put("TransactionStatus", t.status);
        return r;
    }

    private Map<String, Object> getLocationHistory(Map<String, String> p) {
        Member me = auth(p);
        Member m = familyMember(me, p.get("UserId"));
        List<Object> history = new ArrayList<>();
        for (int i = m.history.size() - 1; i >= 0; i--) {
            Location l = m.history.get(i);
            history.add(obj("lat", l.lat, "lon", l.lon, "locTimestamp", l.time, "locDelta", l.delta,
                    "address1", l.address1, "address2", l.address2));
        }
        Map<String, Object> r = ok("OK");
        r.put("LocationHistory", history);
        return r;
    }

    private Map<String, Object> sendStaleLocationEmail(Map<String, String> p) {
        Member me = auth(p);
        Member m = familyMember(me, p.get("userId"));
        if (m.mailAddress() == null) {
            throw new ApiError(400, m.fullName() + " has no email address.");
        }
        b.send("email", m.mailAddress(), "Your family can't see where you are",
                "Hi " + m.firstName + ", " + me.fullName() + " has not seen your location for a while."
                        + " Please open the app on your phone and check that location is turned on.", null);
        return ok("We sent " + m.firstName + " an email.");
    }

    // ---- messages and check-ins

    private Map<String, Object> sendMessage(Map<String, String> p) {
        Member me = auth(p);
        takeLocation(me, p);
        String text = p.getOrDefault("message", "");
        if (text.trim().isEmpty()) {
            throw new ApiError(400, "Please enter a message.");
        }
        Message msg = b.addMessage(me, text, null);
        Map<String, Object> r = ok("Sent.");
        r.put("MessageId", msg.id);
        return r;
    }

    private Map<String, Object> sendStatus(Map<String, String> p, String status, String text) {
        Member me = auth(p);
        takeLocation(me, p);
        me.status = status;
        me.statusTime = now();
        Message msg = b.addMessage(me, text, status);
        Map<String, Object> r = ok("H".equals(status) ? "Your family was alerted." : "You checked in.");
        r.put("MessageId", msg.id);
        return r;
    }

    /** Newest first: the messages after the message_id anchor, from offset, num of them. */
    private Map<String, Object> getMessages(Map<String, String> p) {
        Member me = auth(p);
        List<Message> all = me.family.messages;
        int end = all.size();
        String anchor = p.get("message_id");
        for (int i = 0; anchor != null && i < all.size(); i++) {
            if (all.get(i).id.equals(anchor)) {
                end = all.size() - 1 - i;
            }
        }
        int offset = Integer.parseInt(p.getOrDefault("offset", "0"));
        int num = Integer.parseInt(p.getOrDefault("num", "20"));
        List<Object> page = new ArrayList<>();
        for (int k = offset; k < end && page.size() < num; k++) {
            Message msg = all.get(all.size() - 1 - k);
            Map<String, Object> m = obj("id", msg.id, "sender_id", msg.senderId, "message", msg.text,
                    "timestamp", msg.time);
            if (msg.status != null || msg.location != null) {
                Map<String, Object> meta = obj();
                if (msg.status != null) {
                    meta.put("s", msg.status);
                }
                if (msg.location != null) {
                    meta.put("l", location(msg.location));
                }
                m.put("meta_data", meta);
            }
            page.add(m);
        }
        Map<String, Object> r = ok("OK");
        r.put("Messages", page);
        return r;
    }

    private Map<String, Object> startRequestCheckin(Map<String, String> p) {
        Member me = auth(p);
        Member m = familyMember(me, p.get("userId"));
        Request req = new Request();
        req.id = b.nextId("r");
        req.from = me;
        req.to = m;
        req.time = now();
        b.requests.add(req);
        Map<String, Object> r = ok("We asked " + m.firstName + " to check in.");
        r.put("TransactionId", req.id);
        return r;
    }

    private Map<String, Object> getFCPrefs(Map<String, String> p) {
        Member me = auth(p);
        Map<String, Object> r = ok("OK");
        r.put("Prefs", new LinkedHashMap<String, Object>(me.notifyPrefs));
        return r;
    }

    private Map<String, Object> saveFCPrefs(Map<String, String> p) {
        Member me = auth(p);
        me.notifyPrefs.put("e", flag(p.get("notify_email")));
        me.notifyPrefs.put("s", flag(p.get("notify_sms")));
        me.notifyPrefs.put("p", flag(p.get("notify_push")));
        return ok("Saved.");
    }

    private Map<String, Object> onStar(Map<String, String> p) {
        Member me = auth(p);
        if (me.family.onStarPhone == null) {
            throw new ApiError(404, "The live advisor is not available.");
        }
        Map<String, Object> r = ok("OK");
        r.put("PhoneNumber", me.family.onStarPhone);
        return r;
    }

    private Map<String, Object> saveHomeLead(Map<String, String> p) {
        Member me = auth(p);
        String name = p.getOrDefault("name", "").trim();
        String email = p.getOrDefault("email", "").trim();
        String phone = p.getOrDefault("phone", "").trim();
        if (name.isEmpty()) {
            throw new ApiError(400, "Please enter your name.");
        }
        if (email.isEmpty() && phone.isEmpty()) {
            throw new ApiError(400, "Please enter an email address or a phone number.");
        }
        if (!email.isEmpty() && !email.contains("@")) {
            throw new ApiError(400, "Please enter a valid email address.");
        }
        Lead lead = new Lead();
        lead.member = me;
        lead.name = name;
        lead.email = email;
        lead.phone = phone;
        b.leads.add(lead);
        return ok("Thank you, we will contact you soon.");
    }

    // ---- offenders (no auth; "success" instead of Status)

    private Map<String, Object> offenderList(Map<String, String> p) {
        double lat = Double.parseDouble(p.get("lat"));
        double lon = Double.parseDouble(p.get("lon"));
        double latHalf = Math.abs(Double.parseDouble(p.get("latDelta")));
        double lonHalf = Math.abs(Double.parseDouble(p.get("lonDelta")));
        int max = Integer.parseInt(p.getOrDefault("maxOffenders", "100"));
        List<Object> list = new ArrayList<>();
        for (Offender o : b.offenders) {
            if (list.size() < max && Math.abs(o.lat() - lat) <= latHalf && Math.abs(o.lon() - lon) <= lonHalf) {
                list.add(obj("Offender", offender(o)));
            }
        }
        return obj("success", true, "Details", obj("offenders", list));
    }

    private Map<String, Object> offenderDetails(String id) {
        for (Offender o : b.offenders) {
            if (o.id().equals(id)) {
                Map<String, Object> details = obj("Offender", offender(o));
                if (o.charge != null) {
                    details.put("OffenderCharges", obj("charge", o.charge,
                            "VictimAge", o.victimAge == null ? "" : o.victimAge));
                }
                return obj("success", true, "Details", details);
            }
        }
        return obj("success", false, "Message", "No such offender.");
    }

    private static Map<String, Object> offender(Offender o) {
        Map<String, Object> m = new LinkedHashMap<>(o.fields);
        Object photo = m.get("photo");
        if (photo instanceof String && ((String) photo).startsWith("/")) {
            m.put("photo", "https://" + Backend.HOST + photo);
        }
        return m;
    }

    // ---- helpers

    /** The OAuth 1.0 PLAINTEXT check: the member of a token this server handed out, else 401. */
    private Member auth(Map<String, String> p) {
        Session s = b.session(p.get("oauth_token"));
        if (s == null
                || !CONSUMER_KEY.equals(p.get("oauth_consumer_key"))
                || !"PLAINTEXT".equals(p.get("oauth_signature_method"))
                || !(CONSUMER_SECRET + "&" + s.secret).equals(p.get("oauth_signature"))) {
            throw new ApiError(401, "Please sign in again.");
        }
        return s.member;
    }

    private static Member admin(Member m) {
        if (!m.admin) {
            throw new ApiError(403, "Only a family administrator can do this.");
        }
        return m;
    }

    private Member familyMember(Member me, String userId) {
        Member m = b.member(userId);
        if (m == null || m.family != me.family) {
            throw new ApiError(404, "This family member was not found.");
        }
        return m;
    }

    static Map<String, Object> ok(String message) {
        return obj("Status", 200, "Message", message);
    }

    static Map<String, Object> error(int status, String message) {
        return obj("Status", status, "Message", message);
    }

    private static void setName(Member m, String name) {
        name = name.trim();
        int space = name.indexOf(' ');
        m.firstName = space < 0 ? name : name.substring(0, space);
        m.lastName = space < 0 ? "" : name.substring(space + 1).trim();
    }

    private static String first(Object list) {
        return list instanceof List && !((List<?>) list).isEmpty() ? String.valueOf(((List<?>) list).get(0)) : null;
    }

    private static int flag(String v) {
        return "1".equals(v) ? 1 : 0;
    }

    static String digits(String phone) {
        return phone.replaceAll("[^0-9]", "");
    }

    private static String emptyToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
