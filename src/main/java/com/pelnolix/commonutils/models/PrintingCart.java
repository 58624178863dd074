package com.pelnolix.commonutils.models;

import io.realm.internal.RealmObjectProxy;
import io.realm.PrintingCartRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Cart entry for printing one file: page range, sidedness, paper and binding choices, copies and
 * unit price. State sits in private fields reached only through the realmGet$/realmSet$ pairs.
 */
public class PrintingCart extends RealmObject implements PrintingCartRealmProxyInterface {

    /**
     * id : string
     * isDoubleSided : true
     * freePageCount : 0
     * pageCount: 0
     * copies : 1
     * startPageNumber : 1
     * endPageNumber : 10
     * printingType : 1
     * paperSpecificationId: 1
     * paperBindingId: 1
     * unitPriceInCent : 0
     * printingSpecificationId: 1
     * paperId: 1
     */
    @PrimaryKey
    private String id;

    private boolean isDoubleSided;
    /**
     * freePageCount and pageCount start at 0; the sample also shows zero free pages.
     */
    private int freePageCount;
    private int pageCount;
    /**
     * copies starts at 0 on construction, while the sample shows 1, so set it explicitly.
     */
    private int copies;
    /**
     * startPageNumber and endPageNumber bound the range to print; the sample's 1 to 10 covers ten
     * pages. Setters store any int as given, so callers must keep start no greater than end and
     * both within pageCount.
     */
    private int startPageNumber;
    private int endPageNumber;
    private int printingType;

    /**
     * These four ids pick the printing specification, paper specification, binding and paper. 0 is
     * the unset default; sample values are 1.
     */
    private int printingSpecificationId;
    private int paperSpecificationId;
    private int paperBindingId;
    /**
     * Unit price in whole cents, so 150 means 1.50.
     */
    private int unitPriceInCent;
    private int paperId;

    /**
     * file is a File model reference kept alongside the flat fields.
     */
    private File file;

    /**
     * All fields start at Java defaults: null, 0 or false.
     */
    public PrintingCart() {
        // Realm proxy subclasses need their internal state set up on construction
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Each public getter and setter calls its realmGet$/realmSet$ method rather than the field, so
     * an override of those methods changes what callers see.
     */
    public int getCopies() {
        return realmGet$copies();
    }

    public int getEndPageNumber() {
        return realmGet$endPageNumber();
    }

    public File getFile() {
        return realmGet$file();
    }

    public int getFreePageCount() {
        return realmGet$freePageCount();
    }

    public String getId() {
        return realmGet$id();
    }

    public boolean getIsDoubleSided() {
        return realmGet$isDoubleSided();
    }

    public int getPageCount() {
        return realmGet$pageCount();
    }

    public int getPaperBindingId() {
        return realmGet$paperBindingId();
    }

    public int getPaperId() {
        return realmGet$paperId();
    }

    public int getPaperSpecificationId() {
        return realmGet$paperSpecificationId();
    }

    public int getPrintingSpecificationId() {
        return realmGet$printingSpecificationId();
    }

    public int getPrintingType() {
        return realmGet$printingType();
    }

    public int getStartPageNumber() {
        return realmGet$startPageNumber();
    }

    public int getUnitPriceInCent() {
        return realmGet$unitPriceInCent();
    }

    public void setCopies(int copies) {
        realmSet$copies(copies);
    }

    public void setEndPageNumber(int endPageNumber) {
        realmSet$endPageNumber(endPageNumber);
    }

    public void setFile(File file) {
        realmSet$file(file);
    }

    public void setFreePageCount(int freePageCount) {
        realmSet$freePageCount(freePageCount);
    }

    public void setId(String id) {
        realmSet$id(id);
    }

    public void setIsDoubleSided(boolean isDoubleSided) {
        realmSet$isDoubleSided(isDoubleSided);
    }

    public void setPageCount(int pageCount) {
        realmSet$pageCount(pageCount);
    }

    public void setPaperBindingId(int paperBindingId) {
        realmSet$paperBindingId(paperBindingId);
    }

    public void setPaperId(int paperId) {
        realmSet$paperId(paperId);
    }

    public void setPaperSpecificationId(int paperSpecificationId) {
        realmSet$paperSpecificationId(paperSpecificationId);
    }

    public void setPrintingSpecificationId(int printingSpecificationId) {
        realmSet$printingSpecificationId(printingSpecificationId);
    }

    public void setPrintingType(int printingType) {
        realmSet$printingType(printingType);
    }

    public void setStartPageNumber(int startPageNumber) {
        realmSet$startPageNumber(startPageNumber);
    }

    public void setUnitPriceInCent(int unitPriceInCent) {
        realmSet$unitPriceInCent(unitPriceInCent);
    }

    /**
     * Plain field accessors behind the public getters and setters; a new field needs its own pair
     * here as well.
     */
    @Override
    public int realmGet$copies() {
        return copies;
    }

    @Override
    public int realmGet$endPageNumber() {
        return endPageNumber;
    }

    @Override
    public File realmGet$file() {
        return file;
    }

    @Override
    public int realmGet$freePageCount() {
        return freePageCount;
    }

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public boolean realmGet$isDoubleSided() {
        return isDoubleSided;
    }

    @Override
    public int realmGet$pageCount() {
        return pageCount;
    }

    @Override
    public int realmGet$paperBindingId() {
        return paperBindingId;
    }

    @Override
    public int realmGet$paperId() {
        return paperId;
    }

    @Override
    public int realmGet$paperSpecificationId() {
        return paperSpecificationId;
    }

    @Override
    public int realmGet$printingSpecificationId() {
        return printingSpecificationId;
    }

    @Override
    public int realmGet$printingType() {
        return printingType;
    }

    @Override
    public int realmGet$startPageNumber() {
        return startPageNumber;
    }

    @Override
    public int realmGet$unitPriceInCent() {
        return unitPriceInCent;
    }

    @Override
    public void realmSet$copies(int copies) {
        this.copies = copies;
    }

    @Override
    public void realmSet$endPageNumber(int endPageNumber) {
        this.endPageNumber = endPageNumber;
    }

    @Override
    public void realmSet$file(File file) {
        this.file = file;
    }

    @Override
    public void realmSet$freePageCount(int freePageCount) {
        this.freePageCount = freePageCount;
    }

    public void realmSet$id(String id) {
        this.id = id;
    }

    @Override
    public void realmSet$isDoubleSided(boolean isDoubleSided) {
        this.isDoubleSided = isDoubleSided;
    }

    @Override
    public void realmSet$pageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    @Override
    public void realmSet$paperBindingId(int paperBindingId) {
        this.paperBindingId = paperBindingId;
    }

    @Override
    public void realmSet$paperId(int paperId) {
        this.paperId = paperId;
    }

    @Override
    public void realmSet$paperSpecificationId(int paperSpecificationId) {
        this.paperSpecificationId = paperSpecificationId;
    }

    @Override
    public void realmSet$printingSpecificationId(int printingSpecificationId) {
        this.printingSpecificationId = printingSpecificationId;
    }

    @Override
    public void realmSet$printingType(int printingType) {
        this.printingType = printingType;
    }

    @Override
    public void realmSet$startPageNumber(int startPageNumber) {
        this.startPageNumber = startPageNumber;
    }

    @Override
    public void realmSet$unitPriceInCent(int unitPriceInCent) {
        this.unitPriceInCent = unitPriceInCent;
    }
}
