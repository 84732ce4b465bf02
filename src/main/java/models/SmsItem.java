/*
 * Immutable row read by SmsAdapter. An empty id marks the placeholder row, for which the adapter
 * hides the checkbox and allows no selection.
 */
package models;

/**
 * One outbox row (table Mesajlar): id, recipient name, address (numbers), text, part count,
 * status time, status ("0" pending, "1" sent, "2" delivered, "3" failed) and description.
 */
public class SmsItem {
    /**
     * Every column is kept as a string, and count and status have no getter.
     */
    private final String id, name, address, text, count, date, status, description;

    public SmsItem(String id, String name, String address, String text, String count, String date,
                   String status, String description) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.text = text;
        this.count = count;
        this.date = date;
        this.status = status;
        this.description = description;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    /** The phone number(s) the text goes to, comma separated. */
    public String getRecipients() { return address; }
    public String getText() { return text; }
    /**
     * The status time; the adapter appends the description to it in filter 3.
     */
    public String getDate() { return date; }
    public String getDescription() { return description; }
}
