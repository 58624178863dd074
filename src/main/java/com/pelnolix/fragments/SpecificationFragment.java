/*
 * Presents a sliding sheet for editing a print cart's options, with a live price. setData must run
 * before the view is created: it keeps the caller's cart and builds a draft copy, and every
 * selection edits only that draft. Submitting copies the draft back into the cart inside a Realm
 * transaction. The options form a chain: the printing type picks the paper specifications, and the
 * paper specification picks the papers. Side, printing specification and binding stand alone.
 * populateOptions rebuilds the radio lists from the price catalogue to match the draft, and
 * onChildSelected updates the draft, repairs dependent IDs, rebuilds when needed and reprices.
 */
package com.pelnolix.fragments;

import android.animation.Animator;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnolix.R;
import com.pelnolix.commonutils.models.File;
import com.pelnolix.commonutils.models.PaperBindingPrice;
import com.pelnolix.commonutils.models.PrintingCart;
import com.pelnolix.commonutils.models.PrintingSpecification;
import com.pelnolix.commonutils.models.RetailerPriceNew;
import com.pelnolix.commonutils.models.RetailerPriceNew.PaperSpecificationContent;
import com.pelnolix.commonutils.models.RetailerPriceNew.PaperSpecificationPrice;
import com.pelnolix.commonutils.models.RetailerPriceNew.SpecificationContent;
import com.pelnolix.commonutils.realm.RealmHelper;
import com.pelnolix.helpers.FormatUtils;
import com.pelnolix.helpers.UriPathUtils;
import com.pelnolix.views.PrintPrintingView;
import com.pelnolix.views.RadioLayout;

import java.util.Iterator;
import java.util.List;

public class SpecificationFragment extends Fragment implements View.OnClickListener,RadioLayout.RadioChangeListener{

    private View rootView;
    /**
     * May be null; populateOptions and computePageCount both check for that.
     */
    private List<PrintingSpecification> specifications;
    /**
     * The caller's cart; only submitOrder writes to it.
     */
    private PrintingCart printingCart;
    /**
     * Working copy made by setData; every selection edits this one, so closing without submit
     * leaves printingCart untouched.
     */
    private PrintingCart cartDraft;
    /**
     * Price catalogue that drives the nested options. Each paper specification price is a printing
     * type holding paper specifications, each of which holds papers, and there is a separate flat
     * list of bindings.
     */
    private RetailerPriceNew retailerPrice;
    private ImageView fileIcon;
    private TextView fileNameText;
    private TextView pageText;
    private TextView priceText;
    private RadioLayout printingTypeLayout;
    private RadioLayout paperLayout;
    private RadioLayout printingSpecLayout;
    private RadioLayout paperSpecLayout;
    private RadioLayout bindingLayout;
    private RadioLayout sideLayout;
    private FragmentManager fragmentManager;
    private Button submitButton;
    private TextView printingTypeLabel;
    private TextView paperSpecLabel;
    private TextView sideLabel;
    private TextView paperLabel;
    private TextView printingSpecLabel;
    private TextView bindingLabel;
    private FrameLayout mainView;
    /**
     * Length in milliseconds of both the fade and the slide, in and out.
     */
    private final int animDuration=200;
    /**
     * Called only from submitOrder, not when the sheet is closed without submitting.
     */
    private DismissListener dismissListener = null;
    private ImageView closeIcon;

    /**
     * Rebuilds every option list from retailerPrice and selects the entries whose IDs match
     * cartDraft. The printing type chosen here decides which paper specifications are listed, and
     * that paper specification decides which papers are listed, so these blocks must run in this
     * order. It reads cartDraft but never writes it.
     */
    private void populateOptions() {
        int index = 0;
        Iterator<PaperSpecificationPrice> typeIterator;
        PaperSpecificationPrice spec = null;
        // The comma-separated initializer clears the layout before adding, and index tracks each
        // added item's position so the matching one can be selected.
        for (typeIterator = retailerPrice.paperSpecificationPrices.iterator(), printingTypeLayout.removeAllViews(), index = 0; typeIterator.hasNext(); ) {
            PaperSpecificationPrice specificationPrice = typeIterator.next();
            printingTypeLayout.addItem(specificationPrice.printingTypeDescription);
            if (specificationPrice.printingType == cartDraft.getPrintingType()) {
                spec = specificationPrice;
                printingTypeLayout.setChildSelected(index);
            }
            ++index;
        }
        // When no printing type matched, the first one is shown selected and its paper
        // specifications are listed, while the draft keeps its own value. The list must not be
        // empty, or get(0) throws.
        if (spec == null) {
            spec = retailerPrice.paperSpecificationPrices.get(0);
            printingTypeLayout.setChildSelected(0);
        }

        Iterator<PaperSpecificationContent> paperSpecIterator;
        PaperSpecificationContent content = null;
        for (paperSpecIterator = spec.content.iterator(), paperSpecLayout.removeAllViews(), index = 0; paperSpecIterator.hasNext(); ) {
            PaperSpecificationContent specContent = paperSpecIterator.next();
            paperSpecLayout.addItem(specContent.paperSpecificationDescription);
            if (specContent.paperSpecificationId == cartDraft.getPaperSpecificationId()) {
                content = specContent;
                paperSpecLayout.setChildSelected(index);
            }
            ++index;
        }
        // Same fallback for paper specifications within the chosen type. For example, a draft ID
        // of 7 when the type offers IDs 3 and 4 shows 3 selected.
        if (content == null) {
            content = spec.content.get(0);
            paperSpecLayout.setChildSelected(0);
        }

        Iterator<SpecificationContent> paperIterator;
        SpecificationContent paper = null;
        sideLayout.removeAllViews();
        sideLayout.addItem(getString(R.string.specification_single));
        sideLayout.addItem(getString(R.string.specification_double));
        // Exactly two items: index 0 is single-sided and 1 is double-sided, matching how
        // onChildSelected reads the side index.
        sideLayout.setChildSelected((cartDraft.getIsDoubleSided() ? 1 : 0));

        for (paperIterator = content.content.iterator(), paperLayout.removeAllViews(), index = 0; paperIterator.hasNext(); ) {
            SpecificationContent option = paperIterator.next();
            paperLayout.addItem(option.paperDescription);
            if (option.paperId == cartDraft.getPaperId()) {
                paperLayout.setChildSelected(index);
                paper = option;
            }
            ++index;
        }
        // Falls back to the first paper of the chosen paper specification when the draft's paper
        // is not offered.
        if (paper == null) {
            paper = content.content.get(0);
            paperLayout.setChildSelected(0);
        }
        Iterator<PrintingSpecification> printingSpecIterator;
        PrintingSpecification printingSpecification = null;

        // When specifications is null, the layout is neither cleared nor refilled. Unlike the
        // lists above, no entry is selected if none matches the draft.
        if (specifications != null) {
            for (printingSpecIterator = specifications.iterator(), printingSpecLayout.removeAllViews(), index = 0;
                 printingSpecIterator.hasNext(); ) {
                printingSpecification = printingSpecIterator.next();
                printingSpecLayout.addItem(printingSpecification.printingSpecificationDescription);
                if (printingSpecification.printingSpecificationId ==
                        cartDraft.getPrintingSpecificationId())
                    printingSpecLayout.setChildSelected(index);
                ++index;
            }
        }

        Iterator<PaperBindingPrice> bindingIterator;
        PaperBindingPrice binding = null;
        // Bindings do not depend on the other choices and have no fallback selection.
        bindingLayout.removeAllViews();
        for (bindingIterator = retailerPrice.paperBindingPrices.iterator(), index = 0; bindingIterator.hasNext(); ++index) {
            binding = bindingIterator.next();
            bindingLayout.addItem(binding.paperBindingDescription);
            if (binding.paperBindingId == cartDraft.getPaperBindingId()) {
                bindingLayout.setChildSelected(index);
            }
        }

        // line counts are only known after layout
        rootView.post(new Runnable() {
            @Override
            public void run() {
                updateSectionVisibility();
            }
        });
    }

    /**
     * Page count of the draft's printing specification, or 1 when none matches or there is no
     * list; this feeds the price.
     */
    private int computePageCount() {
        for (int i = 0; specifications != null && i < specifications.size(); ++i)
            if (specifications.get(i).printingSpecificationId == cartDraft.getPrintingSpecificationId())
                return specifications.get(i).pageCount;
        return 1;
    }

    private void submitOrder() {
        // The copy into printingCart sits between beginTransaction and commitTransaction, so all
        // field writes are committed to Realm together.
        RealmHelper.realm.beginTransaction();
        copyCart(printingCart, cartDraft);
        RealmHelper.realm.commitTransaction();
        // The listener hears about the submit before the close animation starts.
        if (dismissListener != null)
            dismissListener.onDismiss();
        dismiss();
    }

    // expand toggles are only shown for options that need more than one line
    private void updateSectionVisibility() {
        // A getLine() of 1 means the options fit on one line, so the expand label is hidden; more
        // lines show it.
        paperSpecLabel.setVisibility((paperSpecLayout.getLine() == 1 ? View.GONE : View.VISIBLE));
        paperLabel.setVisibility((paperLayout.getLine() == 1 ? View.GONE : View.VISIBLE));
        bindingLabel.setVisibility((bindingLayout.getLine() == 1 ? View.GONE : View.VISIBLE));
        sideLabel.setVisibility((sideLayout.getLine() == 1 ? View.GONE : View.VISIBLE));
        printingTypeLabel.setVisibility((printingTypeLayout.getLine() == 1 ? View.GONE : View.VISIBLE));
        printingSpecLabel.setVisibility((printingSpecLayout.getLine() == 1 ? View.GONE : View.VISIBLE));
    }

    public void dismiss(){
        // Only a fragment added through show() has a manager; otherwise nothing happens. Removal
        // waits for onAnimationEnd so the fade and the slide finish while the fragment is still
        // attached.
        if(fragmentManager!=null) {
            rootView.animate()
                    .alpha(0)
                    .setDuration(animDuration)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            rootView.setVisibility(View.INVISIBLE);
                            fragmentManager.beginTransaction().remove(SpecificationFragment.this).commit();
                        }
                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {
                        }
                    })
                    .start();
            // Slides the panel down by its own height, undoing the upward slide from onCreateView,
            // in the same time as the fade.
            mainView.animate()
                    .translationYBy(mainView.getHeight())
                    .setDuration(animDuration)
                    .start();
        }
    }

    public void show(FragmentManager fragmentManager) {
        this.fragmentManager=fragmentManager;
        // Adds the fragment over the activity's content view under the tag specification. setData
        // must have been called first, because onCreateView reads the draft.
        this.fragmentManager.beginTransaction().add(android.R.id.content, this, "specification").commit();
    }

    @Override
    public void onChildSelected(View v, int index) {
        // A new printing type may invalidate the draft's paper specification and paper, so both
        // are repaired before the lists are rebuilt. For example, the draft holds paper
        // specification 5 and the new type offers 3 and 4: the draft takes 3, then keeps its paper
        // if 3 lists it, or else takes 3's first paper.
        if (v == printingTypeLayout) {
            boolean found = false;
            cartDraft.setPrintingType(retailerPrice.paperSpecificationPrices.get(index).printingType);
            PaperSpecificationContent content = null;
            for (Iterator<PaperSpecificationContent> iterator = retailerPrice.paperSpecificationPrices.get(index).content.iterator();
                 iterator.hasNext(); ) {
                content = iterator.next();
                if (content.paperSpecificationId == cartDraft.getPaperSpecificationId()) {
                    found = true;
                    break;
                }
            }
            // If nothing matched, the loop leaves content on the last item, so it is reset to the
            // first entry together with the ID.
            if (!found){
                cartDraft.setPaperSpecificationId(retailerPrice.paperSpecificationPrices.get(index).content.get(0).paperSpecificationId);
                content = retailerPrice.paperSpecificationPrices.get(index).content.get(0);
            }

            found = false;
            for (Iterator<SpecificationContent> iterator = content.content.iterator(); iterator.hasNext(); ) {
                SpecificationContent paper = iterator.next();
                if (paper.paperId == cartDraft.getPaperId()) {
                    found = true;
                    break;
                }
            }
            if(!found){
                cartDraft.setPaperId(content.content.get(0).paperId);
            }

            // Rebuilds the lists so the paper specification and paper layouts show the new type's
            // entries.
            populateOptions();
        } else if (v == paperSpecLayout) {
            boolean found = false;
            // printingTypeLayout.getLastSelected() serves as an index into
            // paperSpecificationPrices. This holds because populateOptions adds the types in list
            // order, and the same holds for the paper specification and paper indexes below.
            cartDraft.setPaperSpecificationId(retailerPrice.paperSpecificationPrices.get(printingTypeLayout.getLastSelected()).content.get(index).paperSpecificationId);

            for (Iterator<SpecificationContent> iterator = retailerPrice.paperSpecificationPrices.get(printingTypeLayout.getLastSelected()).content.get(index).content.iterator();
                 iterator.hasNext(); ) {
                SpecificationContent paper = iterator.next();
                if (paper.paperId == cartDraft.getPaperId()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                cartDraft.setPaperId(retailerPrice.paperSpecificationPrices.get(printingTypeLayout.getLastSelected()).content.get(index).content.get(0).paperId);
            }

            // Refreshes the paper list for the newly chosen paper specification.
            populateOptions();
        } else if (v == sideLayout) {
            // Side, paper, printing specification and binding changes affect no other list, so no
            // rebuild follows them.
            cartDraft.setIsDoubleSided((index == 1));
        } else if (v == paperLayout) {
            cartDraft.setPaperId(retailerPrice.paperSpecificationPrices.get(printingTypeLayout.getLastSelected()).content.get(paperSpecLayout.getLastSelected()).content.get(index).paperId);
        } else if (v == printingSpecLayout) {
            // Stores the page count alongside the ID. The price below gets its page count through
            // computePageCount, which looks the ID up again.
            cartDraft.setPrintingSpecificationId(specifications.get(index).printingSpecificationId);
            cartDraft.setPageCount(specifications.get(index).pageCount);
        } else if (v == bindingLayout) {
            cartDraft.setPaperBindingId(retailerPrice.paperBindingPrices.get(index).paperBindingId);
        }
        // Runs after every branch, so the shown price reflects the draft after the change.
        priceText.setText(FormatUtils.formatPrice(PrintPrintingView.calculatePriceInCent(cartDraft, retailerPrice, computePageCount())));
    }

    /**
     * The label's text is the only record of the state. If it reads the expand string, the section
     * expands and the label switches to collapse; any other text collapses it.
     */
    public void toggleSection(TextView view, RadioLayout option) {
        if (view.getText().toString().equals(getString(R.string.print_order_expand))) {
            view.setText(R.string.print_order_collapse);
            option.setIsExpanded(true);
        } else {
            view.setText(R.string.print_order_expand);
            option.setIsExpanded(false);
        }
    }


    /**
     * Copies the listed fields from source into target. Fields not listed here are not carried
     * across in either direction.
     */
    public void copyCart(PrintingCart target, PrintingCart source) {
        target.setFile(source.getFile());
        target.setCopies(source.getCopies());
        target.setStartPageNumber(source.getStartPageNumber());
        target.setEndPageNumber(source.getEndPageNumber());
        target.setPaperSpecificationId(source.getPaperSpecificationId());
        target.setPaperBindingId(source.getPaperBindingId());
        target.setIsDoubleSided(source.getIsDoubleSided());
        target.setUnitPriceInCent(source.getUnitPriceInCent());
        target.setFreePageCount(source.getFreePageCount());
        target.setPaperId(source.getPaperId());
        target.setPrintingSpecificationId(source.getPrintingSpecificationId());
        target.setPrintingType(source.getPrintingType());
        target.setPageCount(source.getPageCount());
    }
    /**
     * Must be called before the view is created. The draft is a new PrintingCart filled by
     * copyCart, so edits never reach printingCart before submit.
     */
    public void setData(PrintingCart printingCart, RetailerPriceNew retailerPrice, List<PrintingSpecification> specifications) {
        this.printingCart = printingCart;
        this.cartDraft = new PrintingCart();
        copyCart(cartDraft, this.printingCart);
        this.retailerPrice = retailerPrice;
        this.specifications=specifications;
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Matching is by view ID. A tap on the root view closes without saving, as does the close
        // icon.
        if (id == rootView.getId()) {
            dismiss();
        } else if (id == R.id.btn_submit) {
            submitOrder();
        } else if (id == R.id.tv_printing_type) {
            // Each section label expands or collapses its own option list.
            toggleSection(printingTypeLabel, printingTypeLayout);
        } else if (id == R.id.tv_paper_specification) {
            toggleSection(paperSpecLabel, paperSpecLayout);
        } else if (id == R.id.tv_single_double) {
            toggleSection(sideLabel, sideLayout);
        } else if (id == R.id.tv_paper) {
            toggleSection(paperLabel, paperLayout);
        } else if (id == R.id.tv_printing_specification) {
            toggleSection(printingSpecLabel, printingSpecLayout);
        } else if (id == R.id.tv_paper_binding) {
            toggleSection(bindingLabel, bindingLayout);
        } else if (id == R.id.iv_close) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.fragment_specification_new,container,false);

        fileIcon=(ImageView)rootView.findViewById(R.id.iv_icon);
        fileNameText =(TextView)rootView.findViewById(R.id.tv_name);
        pageText =(TextView)rootView.findViewById(R.id.tv_page);
        priceText =(TextView)rootView.findViewById(R.id.tv_price);
        printingTypeLayout =(RadioLayout)rootView.findViewById(R.id.rl_printing_type);
        paperLayout =(RadioLayout)rootView.findViewById(R.id.rl_paper);
        printingSpecLayout =(RadioLayout)rootView.findViewById(R.id.rl_printing_specification);
        paperSpecLayout =(RadioLayout)rootView.findViewById(R.id.rl_paper_specification);
        bindingLayout =(RadioLayout)rootView.findViewById(R.id.rl_paper_binding);
        sideLayout =(RadioLayout)rootView.findViewById(R.id.rl_single_double);
        submitButton =(Button)rootView.findViewById(R.id.btn_submit);

        printingTypeLabel =(TextView)rootView.findViewById(R.id.tv_printing_type);
        paperSpecLabel =(TextView)rootView.findViewById(R.id.tv_paper_specification);
        sideLabel =(TextView)rootView.findViewById(R.id.tv_single_double);
        paperLabel =(TextView)rootView.findViewById(R.id.tv_paper);
        printingSpecLabel =(TextView)rootView.findViewById(R.id.tv_printing_specification);
        bindingLabel =(TextView)rootView.findViewById(R.id.tv_paper_binding);
        mainView=(FrameLayout) rootView.findViewById(R.id.mainView);
        closeIcon =(ImageView)rootView.findViewById(R.id.iv_close);

        submitButton.setOnClickListener(this);
        printingTypeLabel.setOnClickListener(this);
        paperSpecLabel.setOnClickListener(this);
        sideLabel.setOnClickListener(this);
        paperLabel.setOnClickListener(this);
        printingSpecLabel.setOnClickListener(this);
        bindingLabel.setOnClickListener(this);
        printingTypeLayout.setRadioChangeListener(this);
        paperLayout.setRadioChangeListener(this);
        printingSpecLayout.setRadioChangeListener(this);
        paperSpecLayout.setRadioChangeListener(this);
        bindingLayout.setRadioChangeListener(this);
        sideLayout.setRadioChangeListener(this);
        closeIcon.setOnClickListener(this);

        // Reads the draft's file, so setData must already have run.
        File file = cartDraft.getFile();

        UriPathUtils.setFileIcon(file.getFileType(), fileIcon);
        fileNameText.setText(file.getFileName());
        // The page total is end minus start plus one, so pages 3 to 10 give 8. The end comes from
        // the draft and the start from printingCart; they hold equal values because setData copies
        // them and nothing here edits the range.
        pageText.setText(getString(R.string.print_order_totalword) +
                (cartDraft.getEndPageNumber() - printingCart.getStartPageNumber() + 1) +
                getString(R.string.print_order_pageword));
        // The first price uses the draft as copied, before any option is touched.
        priceText.setText(FormatUtils.formatPrice(PrintPrintingView.calculatePriceInCent(cartDraft, retailerPrice, computePageCount())));
        rootView.setOnClickListener(this);

        populateOptions();

        // slide the panel in from the bottom once its size is known
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // Centres the close icon on the top edge of the panel's first child. A child at y
                // 40 with a 48-pixel icon puts the icon at 16.
                float y = mainView.getChildAt(0).getY();
                closeIcon.setY(y - closeIcon.getHeight() / 2);
                rootView.setAlpha(0);
                // The panel starts at the root's bottom edge and moves up by its own height, so it
                // ends bottom-aligned. With a root height of 1000 and a panel height of 400, it
                // goes from 1000 to 600.
                mainView.setY(rootView.getHeight());
                rootView.setVisibility(View.VISIBLE);
                mainView.setVisibility(View.VISIBLE);
                rootView.animate()
                        .alpha(1)
                        .setDuration(animDuration)
                        .start();
                mainView.animate()
                        .translationYBy(-mainView.getHeight())
                        .setDuration(animDuration)
                        .start();
                updateSectionVisibility();
            }
        });
        return rootView;
    }

    /**
     * Notified after a submit has been written back to the cart.
     */
    public interface DismissListener{
        void onDismiss();
    }
}
