package app.underage.ui2;

/**
 * Codes are text matched against an underage's status code; the list keeps only ACTIVE and
 * SUSPENDED.
 */
public enum UnderageStatus {

    // 1 nuovo underage in creazione
    // 2 attivo
    // 10 sospeso
    // 11 revocato

    CREATE("1"),
    ACTIVE("2"),
    SUSPENDED ("10"),
    REVOCATO("11");

    public String code;

    UnderageStatus (String code) {
        this.code = code;
    }
}
