// A stand-in of the app's backend server (test code): fills it from a JSON file.
package backend;

import backend.Model.Family;
import backend.Model.Location;
import backend.Model.Member;
import backend.Model.Message;
import backend.Model.Offender;
import backend.Model.Phone;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts the families, phones and offenders of a JSON file into the backend stand-in (see
 * stubs/family.json). Every key is optional unless marked; times are given as ages in seconds
 * before the load, so the data stays fresh.
 *
 * <pre>
 * {
 *   "families": [{
 *     "pin": "482913",                         family PIN (a login); made up when missing
 *     "instantUpdate": {"price": "2.99", "left": 3},
 *     "staleSeconds": 7200,                    Stale.time; missing: the app's one day
 *     "onStar": {"show": true, "phone": "1-800-555-0199"},
 *     "home": {"show": true},
 *     "members": [{
 *       "id": "ann",                           made up when missing; messages name it
 *       "firstName": "Ann", "lastName": "Lee", (required)
 *       "email": "ann@example.com",            login email
 *       "password": "secret1",                 with email: an account ("E"); without: a pending
 *                                              invite ("I") from the family's admin
 *       "invitedAgeSeconds": 86400,            when that invite was sent
 *       "admin": true, "personalPin": "1234", "sex": "F", "birthday": "1975-04-02",
 *       "phone": "+1 555 0100", "contactEmail": "ann@work.example",
 *       "location": {"lat": 37.77, "lon": -122.42, "accuracy": 20,
 *                    "address1": "1 Main St", "address2": "Springfield", "ageSeconds": 300},
 *       "history": [ locations as above, oldest first, each with "delta": seconds stayed ],
 *       "status": "S", "statusAgeSeconds": 600, check-in S or panic H
 *       "instantPhone": "555 0102", "instantStatus": "A",  instant update: P, A or I
 *       "photo": "ann.png",                    an image file beside this JSON file
 *       "PersonalMessage": [..], "MedicalInfo": [..], "AddressInfo": [..], "PhysicianInfo": [..]
 *                                              passed to getFamilyInfo as given
 *     }],
 *     "messages": [{"from": "ann", "text": "Hi", "status": null, "ageSeconds": 600}]  oldest first
 *   }],
 *   "phones": [{"number": "555 0102", "location": { a location }, "answer": "A"}],
 *                                              phones the server can locate (no location: it
 *                                              can't); answer: the owner's reply to an instant
 *                                              update invite, A accept or I decline
 *   "offenders": [{"id": "o1", "name": "..", "latitude": 37.78, "longitude": -122.41,
 *                  "photo": "/offenders/o1.png", "age": "45", "dob": "..", "eye": "..",
 *                  "sex": "M", "hair": "..", "height": "..", "race": "..", "weight": "..",
 *                  "Street1": "..", "City": "..", "State": "..", "ZipCode": "..",
 *                  "charge": "..", "VictimAge": ".."}]   all but charge and VictimAge are
 *                                              the reply's Offender fields as given
 * }
 * </pre>
 */
final class Loader {

    private Loader() {
    }

    @SuppressWarnings("unchecked")
    static void load(Backend b, Path file) throws IOException {
        Map<String, Object> root = (Map<String, Object>) Json.parse(
                new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        for (Object o : list(root.get("families"))) {
            family(b, (Map<String, Object>) o, file.toAbsolutePath().getParent());
        }
        for (Object o : list(root.get("phones"))) {
            Map<String, Object> p = (Map<String, Object>) o;
            Phone phone = b.addPhone(str(p.get("number")), location(p.get("location")));
            phone.answer = str(p.get("answer"));
        }
        for (Object o : list(root.get("offenders"))) {
            Map<String, Object> fields = new LinkedHashMap<>((Map<String, Object>) o);
            Offender offender = b.addOffender(str(fields.get("id")), str(fields.get("name")),
                    num(fields.get("latitude")), num(fields.get("longitude")));
            offender.charge = str(fields.remove("charge"));
            offender.victimAge = str(fields.remove("VictimAge"));
            offender.fields.putAll(fields);
        }
    }

    @SuppressWarnings("unchecked")
    private static void family(Backend b, Map<String, Object> in, Path dir) throws IOException {
        Family f = b.addFamily(str(in.get("pin")));
        Map<String, Object> instant = map(in.get("instantUpdate"));
        f.instantPrice = instant.get("price") != null ? str(instant.get("price")) : "";
        f.instantLeft = instant.get("left") != null ? (int) num(instant.get("left")) : 0;
        f.staleSeconds = in.get("staleSeconds") != null ? (long) num(in.get("staleSeconds")) : null;
        Map<String, Object> onStar = map(in.get("onStar"));
        f.onStarShow = Boolean.TRUE.equals(onStar.get("show"));
        f.onStarPhone = str(onStar.get("phone"));
        f.homeShow = Boolean.TRUE.equals(map(in.get("home")).get("show"));

        Map<String, Member> byId = new HashMap<>();
        Map<Member, Object> invitedAge = new HashMap<>();
        for (Object o : list(in.get("members"))) {
            Map<String, Object> mi = (Map<String, Object>) o;
            Member m = b.addMember(f, str(mi.get("firstName")), str(mi.get("lastName")));
            if (mi.get("id") != null) {
                m.id = str(mi.get("id"));
            }
            if (mi.get("personalPin") != null) {
                m.personalPin = str(mi.get("personalPin"));
            }
            m.email = str(mi.get("email"));
            m.password = str(mi.get("password"));
            m.admin = Boolean.TRUE.equals(mi.get("admin"));
            m.sex = mi.get("sex") != null ? str(mi.get("sex")) : "";
            m.birthday = str(mi.get("birthday"));
            m.phone = str(mi.get("phone"));
            m.contactEmail = str(mi.get("contactEmail"));
            for (Object h : list(mi.get("history"))) {
                Location l = location(h);
                l.delta = ((Map<String, Object>) h).get("delta") != null ? (long) num(((Map<String, Object>) h).get("delta")) : 0;
                m.history.add(l);
            }
            if (mi.get("location") != null) {
                b.setLocation(m, location(mi.get("location")));
            }
            if (mi.get("status") != null) {
                m.status = str(mi.get("status"));
                m.statusTime = Api.now() - age(mi.get("statusAgeSeconds"));
            }
            if (mi.get("instantPhone") != null) {
                m.instantPhone = Api.digits(str(mi.get("instantPhone")));
                m.instantStatus = mi.get("instantStatus") != null ? str(mi.get("instantStatus")) : "P";
            }
            if (mi.get("photo") != null) {
                b.setPhoto(m, Files.readAllBytes(dir.resolve(str(mi.get("photo")))));
            }
            m.personalMessage = mi.get("PersonalMessage");
            m.medicalInfo = mi.get("MedicalInfo");
            m.addressInfo = mi.get("AddressInfo");
            m.physicianInfo = mi.get("PhysicianInfo");
            byId.put(m.id, m);
            invitedAge.put(m, mi.get("invitedAgeSeconds"));
        }
        // invites once the admin is known
        for (Member m : f.members) {
            if (m.email != null && m.password == null) {
                b.addInvite(m, f.admin()).time = Api.now() - age(invitedAge.get(m));
            }
        }
        for (Object o : list(in.get("messages"))) {
            Map<String, Object> mi = (Map<String, Object>) o;
            Member sender = byId.get(str(mi.get("from")));
            if (sender == null) {
                throw new IllegalArgumentException("message from unknown member " + mi.get("from"));
            }
            Message msg = b.addMessage(sender, str(mi.get("text")), str(mi.get("status")));
            msg.time = Api.now() - age(mi.get("ageSeconds"));
        }
    }

    @SuppressWarnings("unchecked")
    private static Location location(Object o) {
        if (o == null) {
            return null;
        }
        Map<String, Object> in = (Map<String, Object>) o;
        Location l = Backend.location(num(in.get("lat")), num(in.get("lon")),
                in.get("accuracy") != null ? num(in.get("accuracy")) : 0,
                str(in.get("address1")), str(in.get("address2")));
        l.time = Api.now() - age(in.get("ageSeconds"));
        return l;
    }

    private static List<?> list(Object o) {
        return o == null ? List.of() : (List<?>) o;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object o) {
        return o == null ? Map.of() : (Map<String, Object>) o;
    }

    private static String str(Object o) {
        return o == null ? null : String.valueOf(o);
    }

    private static double num(Object o) {
        return ((Number) o).doubleValue();
    }

    private static long age(Object o) {
        return o == null ? 0 : (long) num(o);
    }
}
