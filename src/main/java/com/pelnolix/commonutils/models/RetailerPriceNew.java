/*
 * Nested price table: each PaperSpecificationPrice groups a printing type with
 * PaperSpecificationContent entries, each listing SpecificationContent rows that price one paper
 * single- and double-sided, next to a binding price list.
 */
package com.pelnolix.commonutils.models;

import java.util.List;

public class RetailerPriceNew {
    public List<PaperSpecificationPrice> paperSpecificationPrices;

    public List<PaperBindingPrice> paperBindingPrices;

    /**
     * These inner classes are non-static, so creating one directly needs an enclosing
     * RetailerPriceNew instance.
     */
    public class PaperSpecificationPrice {

        public String printingTypeDescription;

        public int printingType;

        public List<PaperSpecificationContent> content;
    }

    public class PaperSpecificationContent {

        public String paperSpecificationDescription;

        public int paperSpecificationId;

        public List<SpecificationContent> content;
    }

    public class SpecificationContent {
        public int singleSidedPriceInCent;

        public int doubleSidedPriceInCent;

        public String paperDescription;


        public int paperId;
    }
}
