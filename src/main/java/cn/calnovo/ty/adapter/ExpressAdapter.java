/*
 * Shows courier groups and couriers in one flat list, where expanding a group inserts its children
 * right after it and folding removes them. getItemViewType returns a layout resource id, which
 * onCreateViewHolder inflates directly, so each row type maps to its own layout. Every row view
 * gets the adapter as its click listener; onClick looks the row up through the RecyclerView
 * captured in onAttachedToRecyclerView and toggles only group rows. Group rows also open a rename
 * dialog that saves through ApiService, and courier rows open AddExpressActivity for editing.
 */
package cn.calnovo.ty.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calnovo.ty.R;
import cn.calnovo.ty.common.ApiService;
import cn.calnovo.ty.ui.outlets.AddExpressActivity;
import cn.calnovo.ty.util.ToastUtil;

import com.bumptech.glide.Glide;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import org.jetbrains.annotations.Nullable;

import java.util.Collection;
import java.util.List;

/**
 * 快递员
 */
public class ExpressAdapter extends RecyclerView.Adapter<ExpressAdapter.ExpressViewHolder> implements View.OnClickListener {

    private Context mContext;
    private List<ExpressBase> mDatas;
    private RecyclerView mRvContacts;

    public ExpressAdapter(Context mContext, List<ExpressBase> mDatas) {
        this.mContext = mContext;
        this.mDatas = mDatas;
    }

    @Override
    public ExpressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is a layout id from getItemViewType, such as R.layout.item_express_group for a
        // group row.
        View view = LayoutInflater.from(mContext).inflate(viewType, parent, false);
        view.setOnClickListener(this);
        return new ExpressViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ExpressViewHolder holder, int position) {
        if (getItemViewType(position) == R.layout.item_express_group) {
            ExpressGroup group = (ExpressGroup) mDatas.get(position);
            holder.tvGTitle.setText(group.getName());
            // Rows are recycled, so the arrow is set from the group's own state.
            holder.ivFold.setRotation(group.isExpand() ? 90 : 0);
            holder.btnGEdit.setOnClickListener(view -> {
                QMUIDialog.EditTextDialogBuilder builder = new QMUIDialog.EditTextDialogBuilder(mContext);
                builder.setTitle("修改分组")
                        .setPlaceholder("在此输入分组名称")
                        .addAction("取消", (dialog, index) -> dialog.dismiss())
                        .addAction("确定", (dialog, index) -> {
                            String groupName = builder.getEditText().getText().toString().trim();
                            if (!TextUtils.isEmpty(groupName)) {
                                // Blank input, after trimming, shows a toast and keeps the dialog
                                // open. A name is sent to the server, and the group is renamed
                                // locally only in the success callback.
                                ApiService.Companion.editGroup(group.getId(), groupName, new ApiService.Companion.PostHttpCallback() {
                                    @Override
                                    public void onSuccess(@Nullable Object response) {
                                        group.setName(groupName);
                                        // The adapter position is read when the response arrives,
                                        // so the row is refreshed where it now sits even if groups
                                        // above it were expanded in the meantime.
                                        notifyItemChanged(holder.getAdapterPosition());
                                        dialog.dismiss();
                                    }
                                });
                            } else {
                                ToastUtil.showShort("请输入分组名称");
                            }
                        });
                builder.getEditText().setText(group.getName());
                builder.create(R.style.QMUI_Dialog).show();
            });
        } else if (getItemViewType(position) == R.layout.item_express) {
            ExpressInfo express = (ExpressInfo) mDatas.get(position);
            Glide.with(mContext).load(ApiService.Companion.getURI() + express.getIcon()).placeholder(R.mipmap.icon_user_head80).error(R.mipmap.icon_user_head80).into(holder.ivHead);
            holder.tvName.setText(express.getName());
            holder.tvTel.setText(express.getTel());
            holder.btnEdit.setOnClickListener(view -> {
                // The context is cast to Activity below, so this adapter must be built with an
                // Activity; the result returns to it with request code 1.
                Intent i = new Intent(mContext, AddExpressActivity.class);
                i.putExtra("expressId", express.getId());
                i.putExtra("expressName", express.getName());
                i.putExtra("expressTel", express.getTel());
                i.putExtra("expressGname", express.getGname());
                i.putExtra("expressGid", express.getGid());
                i.putExtra("expressIdcard", express.getIdcard());
                i.putExtra("expressJobno", express.getJobno());
                i.putExtra("expressImg", express.getImg());
                i.putExtra("expressDes", express.getDes());
                ((Activity) mContext).startActivityForResult(i, 1);
            });
        }
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRvContacts = recyclerView;
    }

    @Override
    public int getItemViewType(int position) {
        // Items that are neither a group nor a courier keep type 0.
        int viewType = 0;
        if (mDatas.get(position) instanceof ExpressGroup) viewType = R.layout.item_express_group;
        if (mDatas.get(position) instanceof ExpressInfo) viewType = R.layout.item_express;
        return viewType;
    }

    /**
     * 添加
     */
    public void addAll(int index, Collection collection) {
        int startIndex = index;
        // Example: a group at position 2 with three children inserts them at positions 3 to 5 and
        // reports a range insert of (3, 3).
        mDatas.addAll(startIndex, collection);
        notifyItemRangeInserted(startIndex, collection.size());
    }

    /**
     * 删除
     */
    public void removeAll(int index, Collection collection) {
        // Removal is by equality over the whole list, while the notified range expects the
        // children to sit in one run starting at index, as addAll placed them.
        mDatas.removeAll(collection);
        notifyItemRangeRemoved(index, collection.size());
    }

    @Override
    public void onClick(View view) {
        // mRvContacts is set only in onAttachedToRecyclerView, so clicks need the adapter to be
        // attached; courier rows pass through without effect.
        int position = mRvContacts.getChildAdapterPosition(view);
        ExpressBase base = mDatas.get(position);
        if (base instanceof ExpressGroup) {
            ExpressGroup group = (ExpressGroup) base;
            ExpressViewHolder holder = (ExpressViewHolder) mRvContacts.getChildViewHolder(view);
            if (group.isExpand()) {
                // The arrow is turned directly on the clicked holder, matching the rotation
                // onBindViewHolder derives from isExpand.
                holder.ivFold.setRotation(0);
                removeAll(position + 1, group.getChild());
                group.setExpand(false);
            } else {
                holder.ivFold.setRotation(90);
                addAll(position + 1, group.getChild());
                group.setExpand(true);
            }
        }
    }

    class ExpressViewHolder extends RecyclerView.ViewHolder {
        ImageView ivFold;
        TextView tvGTitle, btnGEdit;

        ImageView ivHead;
        TextView tvName, tvTel, btnEdit;

        ExpressViewHolder(View itemView) {
            super(itemView);
            // One holder class serves both layouts. Ids missing from the inflated layout leave
            // their fields null, and each bind branch uses only its own layout's fields.
            ivFold = itemView.findViewById(R.id.ivFold);
            tvGTitle = itemView.findViewById(R.id.tvGTitle);
            btnGEdit = itemView.findViewById(R.id.btnGEdit);

            ivHead = itemView.findViewById(R.id.ivHead);
            tvName = itemView.findViewById(R.id.tvName);
            tvTel = itemView.findViewById(R.id.tvTel);
            btnEdit = itemView.findViewById(R.id.btnEdit);
        }
    }
}
