/*
 * Plain mutable record of a transcript draft's labels, source flag and ids, with no behaviour of
 * its own.
 */
package app.ui;

public final class TranscriptDraft {
    public String conversation_label;
    public String source_type;
    public String sender_tag;
    public boolean source_flag;
    public int course_id;
    public int kind;
    public long content_id;
}
