/*
 * Mutable profile of the account holder with Lombok getters and setters for every field. save()
 * writes the whole object, session token included, into the device's Hawk store.
 */
package api.client;

import com.orhanobut.hawk.Hawk;

import lombok.Getter;
import lombok.Setter;

import java.util.List;
import java.util.Map;

/**
 * The account holder's settings (ApiClient's profile, with the cloud session token). Birth year and household size of -1 are unknown.
 */
@Getter
@Setter
public class UserSettings {
    private String userId, displayName, firstName, lastName, language, country, timeZone, company, jobTitle, phone, address, city, zipCode, token;
    /**
     * The int fields start at 0 until a setter runs, so -1 appears only when a caller stores it.
     */
    private int age, loginCount, birthYear, householdSize;
    private long createdTime, lastLoginTime;
    private boolean newsletter;
    private List<String> tags;
    private AccountType accountType;
    private MailMode mailMode;
    private MessageMode messageMode;
    private TechAttitude techAttitude;
    private IspAlertType ispAlertType;
    private Map<String, Long> triggerFirings;

    /** Keeps the profile on the device, in the app's Hawk store. */
    public void save() {
        // The key is fixed, so each save replaces the previously stored profile.
        Hawk.put("profile", this);
    }

    public enum AccountType {FREE, PREMIUM, GOD}

    public enum MailMode {DISABLED, SUMMARY, SUMMARY_PLAIN, SUBJECT, SUBJECT_PLAIN}

    public enum MessageMode {DISABLED, SINGLE}

    public enum TechAttitude {FEARS_TECH, HANDLES_TECH, CONFIDENT_WITH_TECH, PRO_OF_TECH}

    public enum IspAlertType {DISABLED, ISP_IN_GEOLOC}
}
