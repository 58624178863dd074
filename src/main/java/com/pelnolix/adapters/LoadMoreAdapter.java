/*
 * Base adapter that appends one footer row after the subclass's data and shows either a loading or
 * a loaded state in it. getItemCount, getItemViewType, onCreateViewHolder and onBindViewHolder are
 * final. They route the last position to the footer and every other position to the subclass
 * through getDataCount, getItemType, createItemViewHolder and bindItem. The loading flag is shared
 * by setLoading and the footer binding, so the footer shows the right state whether it is inflated
 * before or after the flag changes.
 */
package com.pelnolix.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnolix.R;

/**
 * 自定义带加载进度的适配器
 */
public abstract class LoadMoreAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        public LoadMoreViewHolder(View itemView) {
            super(itemView);
        }
    }

    protected Context context;
    protected LayoutInflater inflater;

    /**
     * Reserved view type for the footer. getItemType overrides must not return -1, or their rows
     * would be created and bound as the footer.
     */
    private final int loadMoreViewType = -1;
    protected View footerView = null;
    /**
     * Starts true, so the footer shows ll_loading until setLoading(false) is called.
     */
    private boolean loading = true;

    public LoadMoreAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public final int getItemCount() {
        // With no data this is 1, and position 0 is then the footer.
        return getDataCount() + 1;  // 多出一个 footer
    }

    public abstract int getDataCount();

    @Override
    public final int getItemViewType(int position) {
        if (position == getItemCount() - 1) {  // 如果是最后一个，则显示 footer
            return loadMoreViewType;
        }
        return getItemType(position);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        if (viewType == loadMoreViewType) {
            if (footerView == null) {
                // The footer layout is inflated only once. Any later footer holder wraps this same
                // view, and setLoading can only reach it after this point.
                footerView = inflater.inflate(R.layout.item_load_more, parent, false);
            }
            holder = new LoadMoreViewHolder(footerView);
        } else {
            holder = createItemViewHolder(parent, viewType);
        }

        return holder;
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == loadMoreViewType) {
            // 最后一个显示 footer
            if (footerView != null) {
                // Applies the stored loading flag, so a footer that scrolls back into view shows
                // the state last passed to setLoading.
                footerView.findViewById(R.id.ll_loading).setVisibility(loading ? View.VISIBLE : View.GONE);
                footerView.findViewById(R.id.ll_loaded).setVisibility(loading ? View.GONE : View.VISIBLE);
            }
        } else {
            // 其它位置
            bindItem((VH)holder, position);
        }
    }

    public void setLoading(boolean loading) {
        this.loading = loading;

        // Before the footer is inflated only the flag is stored, and onBindViewHolder applies it
        // when the footer is first bound.
        if (footerView != null) {
            footerView.findViewById(R.id.ll_loading).setVisibility(loading ? View.VISIBLE : View.GONE);
            footerView.findViewById(R.id.ll_loaded).setVisibility(loading ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Returns the flag last passed to setLoading, which is true until then.
     */
    public boolean isLoading() {
        return loading;
    }

    /**
     * 数据项的类型，子类可根据需要融写。如需添加一个 HeaderView，而不是 FooterView，则可以考虑返回特殊的类型来进行处理。
     * @return 当前项的类型。
     */
    public int getItemType(int position) {
        return 0;
    }

    /**
     * 创建非空 footer View 以外的其它 ItemView 的 ViewHolder。
     * @param viewType getItemViewType 方法返回的值
     */
    public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);

    /**
     * 数据绑定
     */
    public abstract void bindItem(VH holder, int position);

}
