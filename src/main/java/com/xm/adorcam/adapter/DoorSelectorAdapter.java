/*
 * Builds a fixed list of door choices: two category headers and ten selectable doors, the last of
 * which takes a user-typed name. setVerticalDataList fills the list, each entry's layout value
 * becomes its view type, and a single selectIndex marks which row shows the check mark. Tapping a
 * door row stores its position, rebinds all rows and hands the entry to DoorPositionCall.
 */
package com.xm.adorcam.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xm.adorcam.R;
import com.xm.adorcam.entity.ItemDoorInfo;

import java.util.ArrayList;
import java.util.List;

public class DoorSelectorAdapter extends RecyclerView.Adapter<DoorSelectorAdapter.DoorViewHolder> {

    private Context mContext;
    private DoorPositionCall positionCall;
    /**
     * Filled only by setVerticalDataList; until then it is empty and the adapter shows no rows.
     */
    private List<ItemDoorInfo> mList = new ArrayList<>();

    public DoorSelectorAdapter(Context context, DoorPositionCall positionCall) {
        this.mContext = context;
        this.positionCall = positionCall;// 这里通过接口绑定把activity中的点击事件绑定到adapter上面  已达到adapter中无点击事件
    }

    /**
     * Position of the chosen row; -1 means nothing is chosen.
     */
    private int selectIndex = -1;
    /**
     * Typed name for the custom door; binding clears it when another door is the selected row.
     */
    private String costomzieName = "";//自定义的门的名字

    //初始化门的列表数据
    public void setVerticalDataList() {
        // Clears first so that calling again rebuilds the 12 entries instead of appending a second
        // set.
        mList.clear();
        String[] nameList = {mContext.getString(R.string.guide_selector_door_out),
                mContext.getString(R.string.guide_selector_door_backyard),
                mContext.getString(R.string.guide_selector_door_front),
                mContext.getString(R.string.guide_selector_door_side),
                mContext.getString(R.string.guide_selector_door_garage),
                mContext.getString(R.string.guide_selector_door_porch),
                mContext.getString(R.string.guide_selector_door_indoor),
                mContext.getString(R.string.guide_selector_door_facing_front),
                mContext.getString(R.string.guide_selector_door_living_room),
                mContext.getString(R.string.guide_selector_door_family_room),
                mContext.getString(R.string.guide_selector_door_bonus_room),
                mContext.getString(R.string.guide_selector_door_customize)
        };
        // 99 表示分类标题，没有图标
        int[] iconList = {99,
                R.drawable.guide_door_icon_backyard,
                R.drawable.guide_door_icon_front,
                R.drawable.guide_door_icon_side,
                R.drawable.guide_door_icon_garage,
                R.drawable.guide_door_icon_porch,
                99,
                R.drawable.guide_door_icon_facing,
                R.drawable.guide_door_icon_living,
                R.drawable.guide_door_icon_family,
                R.drawable.guide_door_icon_bonus,
                R.drawable.guide_door_icon_customize
        };
        // Walks both arrays by the same index, so they must keep the same length and order: the 99
        // at indexes 0 and 6 turns those names into headers (layout 1), and every other index
        // becomes a door row (layout 3) with its icon.
        for (int i = 0; i < nameList.length; i++) {
            ItemDoorInfo itemDoorInfo = new ItemDoorInfo();
            itemDoorInfo.setDoorName(nameList[i]);
            if (iconList[i] == 99) {
                itemDoorInfo.setLayout(1);// 分类标题布局
                mList.add(itemDoorInfo);
            } else {
                itemDoorInfo.setLayout(3);//通用布局
                itemDoorInfo.setDoorIcon(iconList[i]);
                mList.add(itemDoorInfo);
            }
        }
        notifyDataSetChanged();
    }


    //设置自定义门的名字并选中最后一项
    public void setCostomizeName(String costomizeName) {
        // Selects the last entry, which is the custom door; on an empty list this gives -1,
        // meaning no selection.
        this.costomzieName = costomizeName;
        selectIndex = mList.size() - 1;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DoorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Headers carry layout 1 and doors 3, so the cutoff at 2 sends 1 to the header layout and
        // 3 to the door layout.
        if (viewType <= 2) {//分类标题布局
            View layout = LayoutInflater.from(mContext).inflate(R.layout.adapter_door_type_item, parent, false);
            return new DoorViewHolder(layout, viewType);
        } else {   //除了分类标题布局之外  都是通用布局
            View layout = LayoutInflater.from(mContext).inflate(R.layout.adapter_door_selector_item, parent, false);
            return new DoorViewHolder(layout, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull DoorViewHolder holder, int position) {
        // Every holder has doorName, so the name is set before the type check; header rows stop
        // here.
        holder.doorName.setText(mList.get(position).getDoorName());
        if (holder.getType() > 2) {   //除了分类标题布局之外  都是通用布局
            holder.doorIcon.setBackgroundResource(mList.get(position).getDoorIcon());
            holder.doorSelectIcon.setSelected(selectIndex == position);
            // Binding the selected row when it is a preset door discards any typed custom name, so
            // the next bind of the custom row hides its name unless that row is selected again.
            if (selectIndex == position) {
                holder.doorSelectIcon.setVisibility(View.VISIBLE);
                if (mList.size() - 1 == position) {//是自定义的布局
                    holder.cumstomizeName.setText(costomzieName);
                } else {
                    costomzieName = "";
                }
            } else {
                holder.doorSelectIcon.setVisibility(View.GONE);
            }

            // The custom row never shows the check mark, even when selected; it shows its own icon
            // instead, and its name when one is stored or the row is selected.
            if (mList.size() - 1 == position) {//是自定义的布局
                holder.doorSelectIcon.setVisibility(View.GONE);
                holder.cumstomizeIv.setVisibility(View.VISIBLE);
                if (!costomzieName.isEmpty() || selectIndex == (mList.size() - 1)) {
                    holder.cumstomizeName.setVisibility(View.VISIBLE);
                } else {
                    holder.cumstomizeName.setVisibility(View.GONE);
                }
                holder.doorName.setTextColor(mContext.getResources().getColor(R.color.color_title_devices));
            } else {
                holder.cumstomizeIv.setVisibility(View.GONE);
                holder.cumstomizeName.setVisibility(View.GONE);
                holder.doorName.setTextColor(mContext.getResources().getColor(R.color.color_title_text_black));
            }

            //rl设置点击事件
            holder.doorRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectIndex = position;
                    notifyDataSetChanged();
                    positionCall.onPosition(mList.get(position));
                }
            });

        }
    }


    @Override
    public int getItemCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public int getItemViewType(int position) {//根据每一项的布局类型设置不同的view
        // Returns 1 or 3 as set in setVerticalDataList.
        return mList.get(position).getLayout();
    }


    /**
     * Header holders find only doorName; the door views stay null there, which is why
     * onBindViewHolder skips them for types up to 2.
     */
    public class DoorViewHolder extends RecyclerView.ViewHolder {

        private int type;    //是获取当前view item
        TextView doorName; //门的名称
        ImageView doorIcon;//door的icon
        ImageView doorSelectIcon;//door选中的icon
        RelativeLayout doorRL;//door的RL

        TextView cumstomizeName;//自定义的门的名称
        ImageView cumstomizeIv;     //自定义的门icon

        public DoorViewHolder(View view, int type) {
            super(view);
            this.type = type;
            if (type <= 2) {   //分类标题布局
                doorName = view.findViewById(R.id.a_guide_door_type_tv);
            } else {   //除了分类标题布局之外  都是通用布局
                doorIcon = view.findViewById(R.id.a_guide_door_name_icon);
                doorSelectIcon = view.findViewById(R.id.a_guide_door_select_iv);
                doorName = view.findViewById(R.id.a_guide_door_name_tv);
                doorRL = view.findViewById(R.id.a_guide_door_rl);
                cumstomizeName = view.findViewById(R.id.a_guide_door_customize_name);
                cumstomizeIv = view.findViewById(R.id.a_guide_door_customize_iv);
            }
        }

        public int getType() {
            return type;
        }
    }

    /**
     * Implemented by the screen using the list; called with the tapped door entry, and never for
     * headers, which get no click listener.
     */
    public interface DoorPositionCall {
        void onPosition(ItemDoorInfo itemDoorInfo); //点击事件接口
    }
}
