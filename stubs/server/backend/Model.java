// A stand-in of the app's backend server (test code): the records it keeps in memory.
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What the backend stand-in keeps, as plain records with public fields that tests read (and may
 * set before a run). Times are unix seconds, as the app's replies carry them.
 */
public final class Model {

    private Model() {
    }

    /** A family: its members, its messages, its family PIN and its add-on settings. */
    public static class Family {
        public String id;
        /** The family PIN, a login for getLoginType ("P") and checkLogin/login with a personal PIN. */
        public String pin;
        public final List<Member> members = new ArrayList<>();
        /** Oldest first. */
        public final List<Message> messages = new ArrayList<>();
        public String instantPrice = "";
        /** Free instant updates left; startLocationUpdate takes one unless instantPaid. */
        public int instantLeft;
        public boolean instantPaid;
        /** Seconds after which a location is stale; null sends Stale without a time (one day). */
        public Long staleSeconds;
        public boolean onStarPaid;
        public boolean onStarShow;
        public String onStarPhone;
        public boolean homeShow;

        public Member admin() {
            for (Member m : members) {
                if (m.admin) {
                    return m;
                }
            }
            return null;
        }
    }

    /**
     * A family member. One with a login email and a password is an account (getLoginType "E");
     * one with a login email and no password has a pending invite ("I").
     */
    public static class Member {
        public String id;
        public Family family;
        public String firstName = "";
        public String lastName = "";
        /** The login email, or null. */
        public String email;
        public String password;
        public String personalPin;
        public boolean admin;
        /** "M", "F" or "". */
        public String sex = "";
        public String birthday;
        /** A contact email of a member without a login (CommunicationInfo "Email"). */
        public String contactEmail;
        /** The member's phone (CommunicationInfo "Voice"). */
        public String phone;
        /** "S" safe (check-in), "H" help (panic), or null; statusTime is when it was set. */
        public String status;
        public long statusTime;
        /** The path of the photo on the photo host, or null; photo holds its bytes. */
        public String picFileName;
        public byte[] photo;
        public Location location;
        /** Oldest first. */
        public final List<Location> history = new ArrayList<>();
        public final List<Device> devices = new ArrayList<>();
        /** How the app on its phones is located on demand (Devices odl): "A" it is, "S" soon. */
        public String odl = "A";
        /** The phone invited to instant update (digits only) and its status P, A or I; or null. */
        public String instantPhone;
        public String instantStatus;
        /** Map layers: so offenders, sh hospitals, sp police, sf fire, sa assist; 1 shown, 0 not. */
        public final Map<String, Integer> mapPrefs = new LinkedHashMap<>(
                Map.of("so", 1, "sh", 1, "sp", 1, "sf", 1, "sa", 1));
        /** Message notification preferences: e email, s SMS, p push; 1 on, 0 off. */
        public final Map<String, Integer> notifyPrefs = new LinkedHashMap<>(Map.of("e", 1, "s", 1, "p", 1));
        /** Emergency details passed through to getFamilyInfo as given in the input, or null. */
        public Object personalMessage;
        public Object medicalInfo;
        public Object addressInfo;
        public Object physicianInfo;

        public String fullName() {
            return (firstName + " " + lastName).trim();
        }

        /** The email address mail for this member goes to, or null. */
        public String mailAddress() {
            return email != null ? email : contactEmail;
        }
    }

    /** A location: a member's current one, a history entry, or the one a phone can be found at. */
    public static class Location {
        public double lat;
        public double lon;
        public double accuracy;
        public String address1;
        public String address2;
        /** When it was taken (s). */
        public long time;
        /** How long the member stayed there (s); history entries only. */
        public long delta;

        public Location copy() {
            Location l = new Location();
            l.lat = lat;
            l.lon = lon;
            l.accuracy = accuracy;
            l.address1 = address1;
            l.address2 = address2;
            l.time = time;
            l.delta = delta;
            return l;
        }
    }

    /** A phone registered by registerDevice: every parameter it sent (device_udid, c2dm_reg, ...). */
    public static class Device {
        public Member member;
        public final Map<String, String> params = new LinkedHashMap<>();

        public String udid() {
            return params.get("device_udid");
        }

        public String c2dmId() {
            return params.get("c2dm_reg");
        }
    }

    /** A family message; status "S" is a check-in, "H" a panic, null a plain message. */
    public static class Message {
        public String id;
        public String senderId;
        public String text;
        public long time;
        public String status;
        public Location location;
    }

    /** A pending invite of a member with a login email and no password yet. */
    public static class Invite {
        public Member member;
        public Member invitedBy;
        public long time;
    }

    /** A login link: https://{host}/merge/android/{hash}/{secret}, taken once by exchangeToken. */
    public static class LoginLink {
        public Member member;
        public String hash;
        public String secret;

        public String url() {
            return "https://" + Backend.HOST + "/merge/android/" + hash + "/" + secret;
        }
    }

    /** An OAuth token the stand-in handed out. */
    public static class Session {
        public Member member;
        public String token;
        public String secret;
    }

    /** An email (channel "email") or a text message (channel "sms") the server would send. */
    public static class Email {
        public String channel;
        public String to;
        public String subject;
        public String body;
        /** The login link it carries, or null. */
        public LoginLink link;
    }

    /** A home security lead from saveHomeLead. */
    public static class Lead {
        public Member member;
        public String name;
        public String email;
        public String phone;
    }

    /** A purchase sent to the billing stand-in: "instant" or "zoombak", with what the app sent. */
    public static class Purchase {
        public Member member;
        public String kind;
        public boolean accepted;
        public final Map<String, String> params = new LinkedHashMap<>();
    }

    /** An on-demand location of a member's phone: status P pending, A located, E failed. */
    public static class Transaction {
        public String id;
        public Member requester;
        public Member member;
        public String phone;
        public String status = "P";
    }

    /** A check-in request from one member to another. */
    public static class Request {
        public String id;
        public Member from;
        public Member to;
        public long time;
    }

    /** A phone the stand-in can find: a number (digits) and where it is; answer to an invite. */
    public static class Phone {
        public String number;
        /** Where the phone is; null means it cannot be reached. */
        public Location location;
        /** The owner's answer to an instant update invite: "A" accepts, "I" declines, null none. */
        public String answer;
    }

    /** An offender: the reply's Offender fields as given, and the charge for the details. */
    public static class Offender {
        public final Map<String, Object> fields = new LinkedHashMap<>();
        public String charge;
        public String victimAge;

        public String id() {
            return String.valueOf(fields.get("id"));
        }

        public double lat() {
            return ((Number) fields.get("latitude")).doubleValue();
        }

        public double lon() {
            return ((Number) fields.get("longitude")).doubleValue();
        }
    }

    /** An account deleted by deleteAccount, with the reason given. */
    public static class Deletion {
        public String userId;
        public String email;
        public String reason;
    }

    /** One request the app made: method, path and its parameters. */
    public static class Call {
        public String method;
        public String path;
        public final Map<String, String> params = new LinkedHashMap<>();
    }
}
