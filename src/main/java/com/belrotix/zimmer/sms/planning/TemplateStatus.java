/*
 * Enumerates template workflow states, each carrying the integer id used in JSON.
 */
package com.belrotix.zimmer.sms.planning;

public enum TemplateStatus {
    PLANNING(0),
    PENDING_APPROVAL(1),
    APPROVED(2),
    CONFIRMED(3),
    REJECTED(4);

    private final int id;

    public int getId() {
        return id;
    }

    TemplateStatus(int id) {
        this.id = id;
    }

    public static TemplateStatus parse(int templateStatusId) {
        switch (templateStatusId) {
            case 0: return PLANNING;
            case 1: return PENDING_APPROVAL;
            case 2: return APPROVED;
            case 3: return CONFIRMED;
            case 4: return REJECTED;
            // Unknown ids, including -1 for a missing status, fall back to PLANNING.
            default: return PLANNING;
        }
    }
}
