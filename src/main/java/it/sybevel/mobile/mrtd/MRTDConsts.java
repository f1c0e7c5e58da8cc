/*
 * Lists the document kinds as enums: one gives each constant a string code, the other is a plain
 * list.
 */
package it.sybevel.mobile.mrtd;

public class MRTDConsts {

    public enum TypeOfDocs {
        PE("PE"),
        CIE("CIE"),
        PSE("PSE"),
        CI("CI"),
        /**
         * The code uses a hyphen where the constant name uses an underscore. toString and
         * equalsName use the code, so equalsName("CIE-PIN") is true and equalsName("CIE_PIN") is
         * false.
         */
        CIE_PIN("CIE-PIN"),
        PE_CART("PE-CART"),
        CIE_CART("CIE-CART"),
        PAT_CART("PAT-CART");

        public String code;

        private TypeOfDocs(String c) {
            code = c;
        }

        public boolean equalsName(String otherName) {
            return code.equals(otherName);
        }

        @Override
        public String toString() {
            return this.code;
        }
    }

    public enum TypeOfCFDocs{
        CODICE_FISCALE_CARTACEO,
        CODICE_FISCALE_CARD,
        TESSERA_SANITARIA,
        TESSERA_SANITARIA_PROVVISORIA
    }
}
