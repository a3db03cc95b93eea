/*
 * Plain holder for one leave request, with a getter and setter per field and no logic. Every value
 * stays a string, including times, duration and status, and any parsing or comparison is left to
 * the code that reads it. Every field starts null until it is set.
 */
package com.evrerel.ercs.approval;

/**
 * One leave request in the approval table; every field is kept as the push/database text.
 */
public class ApprovalMessage {
    private String leaveId;
    private String leaveType;
    private String applyId;
    private String applyName;
    private String approveId;
    private String approveName;
    /**
     * Status and type are kept as text, and no set of allowed values is checked here.
     */
    private String approveStatus;
    private String approveType;
    /**
     * Start, end and duration are stored as given, with no format enforced and no check that the
     * end follows the start.
     */
    private String startTime;
    private String endTime;
    private String duration;
    private String leaveReason;
    private String approveAdvice;
    private String applyTime;
    /**
     * Spelled creatTime in the field and its accessors, so renaming it changes the public getter
     * and setter names.
     */
    private String creatTime;
    private String content;
    private String title;

    public String getLeaveId() {
        return leaveId;
    }

    public void setLeaveId(String leaveId) {
        this.leaveId = leaveId;
    }

    public String getLeaveType() {
        return leaveType;
    }

    public void setLeaveType(String leaveType) {
        this.leaveType = leaveType;
    }

    public String getApplyId() {
        return applyId;
    }

    public void setApplyId(String applyId) {
        this.applyId = applyId;
    }

    public String getApplyName() {
        return applyName;
    }

    public void setApplyName(String applyName) {
        this.applyName = applyName;
    }

    public String getApproveId() {
        return approveId;
    }

    public void setApproveId(String approveId) {
        this.approveId = approveId;
    }

    public String getApproveName() {
        return approveName;
    }

    public void setApproveName(String approveName) {
        this.approveName = approveName;
    }

    public String getApproveStatus() {
        return approveStatus;
    }

    public void setApproveStatus(String approveStatus) {
        this.approveStatus = approveStatus;
    }

    public String getApproveType() {
        return approveType;
    }

    public void setApproveType(String approveType) {
        this.approveType = approveType;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getLeaveReason() {
        return leaveReason;
    }

    public void setLeaveReason(String leaveReason) {
        this.leaveReason = leaveReason;
    }

    public String getApproveAdvice() {
        return approveAdvice;
    }

    public void setApproveAdvice(String approveAdvice) {
        this.approveAdvice = approveAdvice;
    }

    public String getApplyTime() {
        return applyTime;
    }

    public void setApplyTime(String applyTime) {
        this.applyTime = applyTime;
    }

    public String getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(String creatTime) {
        this.creatTime = creatTime;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
