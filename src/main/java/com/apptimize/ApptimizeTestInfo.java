/*
 * A value object for one enrolled test: every field is final and set once by the constructor, and
 * there are no setters. The Date fields are stored and returned as the very objects the
 * constructor received. So a caller that changes one changes what later getters return.
 */
package com.apptimize;

import java.util.Date;

/**
 * What listeners and getTestInfos get about one enrolled test.
 */
public class ApptimizeTestInfo {
    private final String testName;
    private final long testId;
    private final String testType;
    private final String enrolledVariantName;
    /**
     * Boxed, so it may be null, unlike the primitive testId; the getter returns it as is, and
     * unboxing a null into a long throws NullPointerException.
     */
    private final Long enrolledVariantId;
    private final Date testStartedDate;
    private final Date testEnrolledDate;
    private final boolean userHasParticipated;
    private final long cycle;
    private final int currentPhase;
    private final int participationPhase;
    private final String userId;
    private final String customerUserId;

    /**
     * Arguments are positional, and several neighbours share a type: testName, testType and
     * enrolledVariantName are Strings, as are userId and customerUserId. Swapping two of the same
     * type still compiles and silently mislabels the info.
     */
    public ApptimizeTestInfo(String testName, long testId, String testType, String enrolledVariantName,
                             Long enrolledVariantId, Date testStartedDate, Date testEnrolledDate,
                             boolean userHasParticipated, long cycle, int currentPhase, int participationPhase,
                             String userId, String customerUserId) {
        this.testName = testName;
        this.testId = testId;
        this.testType = testType;
        this.enrolledVariantName = enrolledVariantName;
        this.enrolledVariantId = enrolledVariantId;
        this.testStartedDate = testStartedDate;
        this.testEnrolledDate = testEnrolledDate;
        this.userHasParticipated = userHasParticipated;
        this.cycle = cycle;
        this.currentPhase = currentPhase;
        this.participationPhase = participationPhase;
        this.userId = userId;
        this.customerUserId = customerUserId;
    }

    public String getTestName() {
        return testName;
    }

    public long getTestId() {
        return testId;
    }

    public String getTestType() {
        return testType;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    public Long getEnrolledVariantId() {
        return enrolledVariantId;
    }

    public Date getTestStartedDate() {
        return testStartedDate;
    }

    public Date getTestEnrolledDate() {
        return testEnrolledDate;
    }

    public boolean userHasParticipated() {
        return userHasParticipated;
    }

    public long getCycle() {
        return cycle;
    }

    public int getCurrentPhase() {
        return currentPhase;
    }

    public int getParticipationPhase() {
        return participationPhase;
    }

    public String getUserId() {
        return userId;
    }

    public String getCustomerUserId() {
        return customerUserId;
    }
}
