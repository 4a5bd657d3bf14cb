package com.nortetix.bugreport;

import com.nortetix.aws.exception.ServerClockMismatchException;
import com.nortetix.deployment.DeploymentInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Stand-in for the maker's bug report library, which cannot be had: the maker's report service
 * is out of reach, so send() composes the whole report from what was set and delivers it to the
 * "com.nortetix.bugreport" log at INFO.
 */
public class BugReportSender {

    private static final Logger log = Logger.getLogger("com.nortetix.bugreport");

    private Date logDate;
    private String applicationUrl;
    private DeploymentInfo deploymentInfo;
    private String name;
    private String phone;
    private String email;
    private String summary;
    private String supportLevel;
    private List<String> toAddress;
    private String errorMessage;
    private String instructionsToReproduce;
    private final Map<String, String> otherValues = new LinkedHashMap<>();

    public void setLogDate(Date logDate) { this.logDate = logDate; }
    public void setApplicationUrl(String applicationUrl) { this.applicationUrl = applicationUrl; }
    public void setDeploymentInfo(DeploymentInfo deploymentInfo) { this.deploymentInfo = deploymentInfo; }
    public void setName(String name) { this.name = name; }
    public void setPhone(String phone) { this.phone = phone; }
    public void setEmail(String email) { this.email = email; }
    public void setSummary(String summary) { this.summary = summary; }
    public void setSupportLevel(String supportLevel) { this.supportLevel = supportLevel; }
    public void setToAddress(List<String> toAddress) { this.toAddress = toAddress; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
    public void setInstructionsToReproduce(String instructionsToReproduce) { this.instructionsToReproduce = instructionsToReproduce; }

    /** Adds a labelled value of the caller's own to the report. */
    public void addOtherValue(String label, String value) {
        otherValues.put(label, value);
    }

    /** Composes the report and logs it; the exception is that of the report service, never thrown here. */
    public void send() throws ServerClockMismatchException {
        log.info(composeReport());
    }

    private String composeReport() {
        StringBuilder sb = new StringBuilder("Bug report\n");
        if (toAddress != null) {
            line(sb, "To", String.join(", ", toAddress));
        }
        if (deploymentInfo != null) {
            line(sb, "Application", deploymentInfo.getApplicationName());
            line(sb, "Version", deploymentInfo.getVersion());
        }
        line(sb, "Application URL", applicationUrl);
        if (logDate != null) {
            line(sb, "Log date", new SimpleDateFormat("yyyy-MM-dd").format(logDate));
        }
        line(sb, "Name", name);
        line(sb, "Email", email);
        line(sb, "Phone", phone);
        line(sb, "Support level", supportLevel);
        line(sb, "Summary", summary);
        for (Map.Entry<String, String> entry : otherValues.entrySet()) {
            line(sb, entry.getKey(), entry.getValue());
        }
        line(sb, "Error message", errorMessage);
        line(sb, "Instructions to reproduce", instructionsToReproduce);
        return sb.toString();
    }

    private static void line(StringBuilder sb, String label, String value) {
        if (value != null) {
            sb.append(label).append(": ").append(value).append('\n');
        }
    }
}
