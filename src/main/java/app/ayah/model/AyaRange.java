/*
 * Extends a location with the span it covers: first and last aya, first and last page, and the
 * surah where the span ends. The public constructor delegates to a private one that fills both the
 * range fields and the inherited location fields, then sets the inherited sequence directly.
 */
package app.ayah.model;

public class AyaRange extends AyaLocation {
    private int ayaStart;
    private int ayaEnd;
    private int pageStart;
    private int pageEnd;
    /**
     * The starting surah is the inherited surat, and only the end surah is stored here, so the
     * start and end may lie in different surahs.
     */
    private int suratEnd;

    public AyaRange(int surat, int aya, int page, int juz, int hizb,
                    int ayaStart, int ayaEnd, int pageStart, int pageEnd, int suratEnd,
                    int sequence) {
        this(surat, aya, page, juz, hizb, ayaStart, ayaEnd, pageStart, pageEnd, suratEnd);
        // Set after delegation because the private constructor goes through the five-argument
        // parent constructor, which leaves sequence at -1.
        this.sequence = sequence;
    }

    public int getPageEnd() {
        return pageEnd;
    }

    public int getSuratEnd() {
        return suratEnd;
    }

    public int getAyaEnd() {
        return ayaEnd;
    }

    public int getAyaStart() {
        return ayaStart;
    }

    public int getPageStart() {
        return pageStart;
    }

    private AyaRange(int surat, int aya, int page, int juz, int hizb,
                     int ayaStart, int ayaEnd, int pageStart, int pageEnd, int suratEnd) {
        super(surat, aya, page, juz, hizb);
        this.ayaStart = ayaStart;
        this.ayaEnd = ayaEnd;
        this.pageStart = pageStart;
        this.pageEnd = pageEnd;
        this.suratEnd = suratEnd;
    }
}
