/*
 * Records where an aya sits: its surah and aya number, plus the page, juz and hizb that contain
 * it, with an optional position in a sequence. All fields are fixed at construction except
 * sequence, which is package-visible so that subclass constructors can set it after delegating.
 */
package app.ayah.model;

public class AyaLocation {
    /**
     * Stays -1 when the five-argument constructor is used, which marks an unset position.
     */
    int    sequence   = -1;
    private int    surat;
    private int    aya;
    private int    page;
    private int    juz;
    private int    hizb;

    /**
     * Package-private, so outside the package an AyaLocation itself can only be built with a
     * sequence.
     */
    AyaLocation(int surat, int aya, int page, int juz, int hizb) {
        this.surat = surat;
        this.aya = aya;
        this.page = page;
        this.juz = juz;
        this.hizb = hizb;
    }

    public int getPage() {
        return page;
    }

    public int getHizb() {
        return hizb;
    }

    public int getSequence() {
        return sequence;
    }

    public int getAya() {
        return aya;
    }

    public int getJuz() {
        return juz;
    }

    public int getSurat() {
        return surat;
    }

    /**
     * Also stores the position of this location within a sequence.
     */
    public AyaLocation(int surat, int aya, int page, int juz, int hizb,
                       int sequence) {
        this(surat, aya, page, juz, hizb);
        this.sequence = sequence;
    }
}
