/*
 * Maps each resource kind to the short name that AuthUtils puts into the signed text.
 */
package myassets.abb.com.matrixcodescanner.generateAuthLib;

/**
 * The resource types of the document database, with the short name that its request signatures
 * use.
 */
public enum ResourceType {
    Database("dbs"),
    DocumentCollection("colls"),
    StoredProcedure("sprocs");

    private final String value;

    ResourceType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
