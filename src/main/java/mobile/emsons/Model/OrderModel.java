/*
 * Holds one order as plain strings: identifiers, dates, amount, shipment counts, status, notes,
 * sales agent and attachment fields, each behind a getter and setter. No method converts,
 * validates or links values, so each field holds exactly what its setter last received, or null if
 * never set.
 */
package mobile.emsons.Model;

public class OrderModel {

    private String OrderNo;
    private String ODID;

    /**
     * Dates are kept as text in whatever format the caller supplies; no parsing or ordering is
     * done here.
     */
    private String OrderDate;
    /**
     * Amount is text, not a number, so any arithmetic or formatting needs the caller to parse it
     * first.
     */
    private String Amount;

    public String getAttachment() {
        return Attachment;
    }

    public void setAttachment(String attachment) {
        Attachment = attachment;
    }

    private String Attachment;
    /**
     * Stored independently of SalesAgent; setting one never updates the other.
     */
    private String AutoFillSalesAgentName;

    public String getContactID() {
        return ContactID;
    }

    public void setContactID(String contactID) {
        ContactID = contactID;
    }

    private String ContactID;

    public String getEntryDate() {
        return EntryDate;
    }

    public void setEntryDate(String entryDate) {
        EntryDate = entryDate;
    }

    public String getStartDate() {
        return StartDate;
    }

    public void setStartDate(String startDate) {
        StartDate = startDate;
    }

    public String getCompletion_Deadline() {
        return Completion_Deadline;
    }

    public void setCompletion_Deadline(String completion_Deadline) {
        Completion_Deadline = completion_Deadline;
    }

    public String getNrOfShipments_Total() {
        return NrOfShipments_Total;
    }

    public void setNrOfShipments_Total(String nrOfShipments_Total) {
        NrOfShipments_Total = nrOfShipments_Total;
    }

    public String getNrOfShipments_Done() {
        return NrOfShipments_Done;
    }

    public void setNrOfShipments_Done(String nrOfShipments_Done) {
        NrOfShipments_Done = nrOfShipments_Done;
    }

    private String EntryDate;
    private String StartDate;
    private String Completion_Deadline;
    /**
     * Shipment counts are strings, so they compare as text: "10".compareTo("9") is negative, and
     * progress checks must parse them to integers first.
     */
    private String NrOfShipments_Total;
    private String NrOfShipments_Done;

    public String getStatus() {
        return Status;
    }

    public void setStatus(String status) {
        Status = status;
    }

    private String Status;

    public String getNotes() {
        return Notes;
    }

    public void setNotes(String notes) {
        Notes = notes;
    }

    public String getActive() {
        return Active;
    }

    public void setActive(String active) {
        Active = active;
    }

    public String getSalesAgent() {
        return SalesAgent;
    }

    public void setSalesAgent(String salesAgent) {
        SalesAgent = salesAgent;
    }

    private String Notes;
    /**
     * Active is a string, not a boolean, so callers compare its text rather than testing a flag.
     */
    private String Active;
    private String SalesAgent;

    public String getAttachmentDescription() {
        return AttachmentDescription;
    }

    public void setAttachmentDescription(String attachmentDescription) {
        AttachmentDescription = attachmentDescription;
    }

    private String AttachmentDescription;

    public String getODID() {
        return ODID;
    }

    /**
     * The parameter shares the field's name, so this. is required; without it the assignment would
     * only change the parameter.
     */
    public void setODID(String ODID) {
        this.ODID = ODID;
    }

    public String getOrderNo() {
        return OrderNo;
    }

    public void setOrderNo(String orderNo) {
        OrderNo = orderNo;
    }

    public String getOrderDate() {
        return OrderDate;
    }

    public void setOrderDate(String orderDate) {
        OrderDate = orderDate;
    }

    public String getAmount() {
        return Amount;
    }

    public void setAmount(String amount) {
        Amount = amount;
    }

    public String getAutoFillSalesAgentName() {
        return AutoFillSalesAgentName;
    }

    public void setAutoFillSalesAgentName(String autoFillSalesAgentName) {
        AutoFillSalesAgentName = autoFillSalesAgentName;
    }
}
