/*
 * PIN states stored in the "pin" documents; getByName returns null for any other text, such as
 * "SCADUTO", or for null, instead of throwing as valueOf does.
 */
package it.pelranex;

public enum TipoPIN {
    ATTIVO,
    UTILIZZATO;

    public static TipoPIN getByName(String name) {
        for (TipoPIN type : values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
