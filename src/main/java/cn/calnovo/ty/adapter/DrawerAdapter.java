/*
 * Feeds the drawer's RecyclerView with menu rows from DrawerMenu items, optionally preceded by one
 * header view at position 0. A set header shifts every position by one: getItemCount adds it,
 * getItemViewType marks position 0, and getRealPosition subtracts it before mDatas is indexed. A
 * shared tip string drives the red-dot badge on rows whose item asks for one.
 */
package cn.calnovo.ty.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calnovo.ty.R;

import java.util.ArrayList;

/**
 * 侧拉栏
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.DrawerHolder> {

    private OnItemClickListener mListener;
    private ArrayList<DrawerMenu> mDatas = new ArrayList<>();

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_NORMAL = 1;

    private View mHeaderView;

    public void setOnItemClickListener(OnItemClickListener listener){
        mListener = listener;
    }

    public void setHeaderView(View headerView) {
        mHeaderView = headerView;
        notifyItemInserted(0);
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    public void addDatas(ArrayList<DrawerMenu> list) {
        // Replaces rather than appends: the list is emptied first, so passing the same list twice
        // shows it once.
        mDatas.clear();
        mDatas.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (mHeaderView == null) return TYPE_NORMAL;
        if (position == 0) return TYPE_HEADER;
        return TYPE_NORMAL;
    }

    @Override
    public DrawerHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        if (mHeaderView != null && viewType == TYPE_HEADER) {
            return new DrawerHolder(mHeaderView);
        }
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_menu, viewGroup, false);
        return new DrawerHolder(v);
    }

    @Override
    public void onBindViewHolder(DrawerHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_HEADER) return;
        // Header rows returned above, so the layout position minus the header is the index into
        // mDatas; for example, position 3 with a header reads mDatas.get(2).
        final int pos = getRealPosition(holder);
        DrawerMenu menu = mDatas.get(pos);
        holder.ivMenuIcon.setImageResource(menu.getIcon());
        holder.ivMenuTitle.setText(menu.getTitle());
        // The badge shows only when the item asks for a tip and the tip is not "0". The tip must
        // not be null here, since its length is read.
        if (menu.isShowTip() && !"0".equals(mShowTip)) {
            holder.viewRedDot.setVisibility(View.VISIBLE);
            // Values of three or more characters are capped, so "100" shows 99+ while "12" shows
            // as is.
            if (mShowTip.length() > 2) {
                holder.viewRedDot.setText("99+");
            } else {
                holder.viewRedDot.setText(mShowTip);
            }
        } else {
            holder.viewRedDot.setVisibility(View.GONE);
        }
        if(mListener == null) return;
        // The lambda captures pos at bind time, so a click reports the data index the row held
        // when it was last bound.
        holder.itemView.setOnClickListener(view -> mListener.onItemClick(pos));
    }

    public int getRealPosition(RecyclerView.ViewHolder holder) {
        int position = holder.getLayoutPosition();
        return mHeaderView == null ? position : position - 1;
    }

    private String mShowTip = "0";
    public void setShowTip(String tip) {
        mShowTip = tip;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mHeaderView == null ? mDatas.size() : mDatas.size()+1;
    }

    public interface OnItemClickListener {
        void onItemClick(int pos);
    }

    class DrawerHolder extends RecyclerView.ViewHolder{

        ImageView ivMenuIcon;
        TextView ivMenuTitle, viewRedDot;

        public DrawerHolder(View itemView) {
            super(itemView);
            // The header view is supplied from outside, so its child fields stay null, and
            // onBindViewHolder returns before using them.
            if (itemView == mHeaderView) return;
            ivMenuIcon = itemView.findViewById(R.id.ivMenuIcon);
            ivMenuTitle = itemView.findViewById(R.id.ivMenuTitle);
            viewRedDot = itemView.findViewById(R.id.viewRedDot);
        }
    }
}
