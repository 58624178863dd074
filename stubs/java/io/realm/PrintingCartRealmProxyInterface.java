// Stand-in for Realm (the JVM has no Realm): the accessor interface that Realm generates for PrintingCart.
package io.realm;

import com.pelnolix.commonutils.models.File;

public interface PrintingCartRealmProxyInterface {

    String realmGet$id();

    void realmSet$id(String id);

    boolean realmGet$isDoubleSided();

    void realmSet$isDoubleSided(boolean isDoubleSided);

    int realmGet$freePageCount();

    void realmSet$freePageCount(int freePageCount);

    int realmGet$pageCount();

    void realmSet$pageCount(int pageCount);

    int realmGet$copies();

    void realmSet$copies(int copies);

    int realmGet$startPageNumber();

    void realmSet$startPageNumber(int startPageNumber);

    int realmGet$endPageNumber();

    void realmSet$endPageNumber(int endPageNumber);

    int realmGet$printingType();

    void realmSet$printingType(int printingType);

    int realmGet$printingSpecificationId();

    void realmSet$printingSpecificationId(int printingSpecificationId);

    int realmGet$paperSpecificationId();

    void realmSet$paperSpecificationId(int paperSpecificationId);

    int realmGet$paperBindingId();

    void realmSet$paperBindingId(int paperBindingId);

    int realmGet$unitPriceInCent();

    void realmSet$unitPriceInCent(int unitPriceInCent);

    int realmGet$paperId();

    void realmSet$paperId(int paperId);

    File realmGet$file();

    void realmSet$file(File file);
}
