/*
 * Realm-stored cart line for printing one file, with each choice held in a private field behind a
 * plain getter and setter. The string id is the Realm primary key, so it must be unique among
 * stored entries. No setter validates or derives anything: page range, page count, free pages,
 * copies and unit price are stored exactly as given, so the caller must keep them consistent.
 */
package com.pelnolix.commonutils.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Cart entry for printing one file: page range, sidedness, paper and binding choices, copies and
 * unit price.
 */
public class PrintingCart extends RealmObject {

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
    private int freePageCount;
    /**
     * Kept apart from startPageNumber and endPageNumber, and not recomputed when the range
     * changes: setting pages 1 to 10 leaves pageCount as it was.
     */
    private int pageCount;
    private int copies;
    /**
     * Neither bound is checked against the other, so a start above the end is accepted.
     */
    private int startPageNumber;
    private int endPageNumber;
    private int printingType;

    /**
     * These ids are plain ints rather than object references, so the records they name are neither
     * loaded nor checked here.
     */
    private int printingSpecificationId;
    private int paperSpecificationId;
    private int paperBindingId;
    /**
     * Whole cents in an int; no total is computed here from it and copies.
     */
    private int unitPriceInCent;
    private int paperId;

    /**
     * Unlike the ids above, the file is held as an object reference rather than an id.
     */
    private File file;

    /**
     * Realm requires a public no-argument constructor on its model classes. Fields start at false,
     * zero and null.
     */
    public PrintingCart() {
    }

    public int getCopies() {
        return copies;
    }

    public int getEndPageNumber() {
        return endPageNumber;
    }

    public File getFile() {
        return file;
    }

    public int getFreePageCount() {
        return freePageCount;
    }

    public String getId() {
        return id;
    }

    public boolean getIsDoubleSided() {
        return isDoubleSided;
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getPaperBindingId() {
        return paperBindingId;
    }

    public int getPaperId() {
        return paperId;
    }

    public int getPaperSpecificationId() {
        return paperSpecificationId;
    }

    public int getPrintingSpecificationId() {
        return printingSpecificationId;
    }

    public int getPrintingType() {
        return printingType;
    }

    public int getStartPageNumber() {
        return startPageNumber;
    }

    public int getUnitPriceInCent() {
        return unitPriceInCent;
    }

    public void setCopies(int copies) {
        this.copies = copies;
    }

    public void setEndPageNumber(int endPageNumber) {
        this.endPageNumber = endPageNumber;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setFreePageCount(int freePageCount) {
        this.freePageCount = freePageCount;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsDoubleSided(boolean isDoubleSided) {
        this.isDoubleSided = isDoubleSided;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setPaperBindingId(int paperBindingId) {
        this.paperBindingId = paperBindingId;
    }

    public void setPaperId(int paperId) {
        this.paperId = paperId;
    }

    public void setPaperSpecificationId(int paperSpecificationId) {
        this.paperSpecificationId = paperSpecificationId;
    }

    public void setPrintingSpecificationId(int printingSpecificationId) {
        this.printingSpecificationId = printingSpecificationId;
    }

    public void setPrintingType(int printingType) {
        this.printingType = printingType;
    }

    public void setStartPageNumber(int startPageNumber) {
        this.startPageNumber = startPageNumber;
    }

    public void setUnitPriceInCent(int unitPriceInCent) {
        this.unitPriceInCent = unitPriceInCent;
    }
}
