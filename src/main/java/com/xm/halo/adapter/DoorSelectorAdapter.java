/*
 * A RecyclerView adapter for picking a door location from a fixed list built out of string
 * resources: two section headers and ten selectable entries, the last being a customize entry.
 * Each entry's layout value is used as its view type: values up to 2 inflate a header that shows
 * only the name, and higher values inflate a selectable row with an icon and a check mark. Tapping
 * a row stores it as selectIndex, redraws all rows and hands the entry to the DoorPositionCall.
 * setCostomizeName selects the customize row and sets the text it displays.
 */
package com.xm.halo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.xm.halo.R;
import com.xm.halo.entity.ItemDoorInfo;

import java.util.ArrayList;
import java.util.List;

public class DoorSelectorAdapter extends RecyclerView.Adapter<DoorSelectorAdapter.DoorViewHolder> {

    private Context mContext;
    private DoorPositionCall positionCall;
    private List<ItemDoorInfo> mList = new ArrayList<>();
    /**
     * -1 means nothing is selected; otherwise it is the adapter position of the checked row.
     */
    private int selectIndex = -1;
    /**
     * Shown only on the last, customize row; binding a selected row that is not the last clears
     * it.
     */
    private String costomzieName = "";

    public DoorSelectorAdapter(Context context, DoorPositionCall positionCall) {
        this.mContext = context;
        this.positionCall = positionCall;
    }

    /**
     * Rebuilds from scratch. nameList and icons are matched by index, so an added name needs an
     * icon at the same index. The customize entry must stay last, because the bind treats the last
     * position as customize.
     */
    public void setVerticalDataList() {
        mList.clear();
        String[] nameList = {
                mContext.getString(R.string.guide_selector_door_out),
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
        // 99 marks a section header without an icon
        int[] icons = {
                99,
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
        for (int i = 0; i < nameList.length; i++){
            ItemDoorInfo itemDoorInfo = new ItemDoorInfo();
            itemDoorInfo.setDoorName(nameList[i]);
            // 99 marks a header: it gets layout 1 and no icon, and every other entry gets layout 3
            // with its drawable.
            if(icons[i] == 99){
                itemDoorInfo.setLayout(1);
                mList.add(itemDoorInfo);
            }else{
                itemDoorInfo.setLayout(3);
                itemDoorInfo.setDoorIcon(icons[i]);
                mList.add(itemDoorInfo);
            }

        }
        notifyDataSetChanged();
    }

    /**
     * Selects the last row; if the list has not been built yet, size()-1 is -1, which matches no
     * row.
     */
    public void setCostomizeName(String costomizeName){
        this.costomzieName = costomizeName;
        selectIndex = mList.size()-1;
        notifyDataSetChanged();
    }

    @Override
    public DoorSelectorAdapter.DoorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Layout 1 entries get the header layout and layout 3 entries the selector layout, with 2
        // as the cut-off.
        if (viewType <= 2) {
            View layout = LayoutInflater.from(mContext).inflate(R.layout.adapter_door_type_item, parent, false);
            return new DoorViewHolder(layout, viewType);
        } else {
            View layout = LayoutInflater.from(mContext).inflate(R.layout.adapter_door_selector_item, parent, false);
            return new DoorViewHolder(layout, viewType);
        }
    }

    @Override
    public void onBindViewHolder(DoorSelectorAdapter.DoorViewHolder holder, final int position) {
        holder.doorName.setText(mList.get(position).getDoorName());
        // Header rows only get their name set.
        if(holder.getType() > 2){
            //图片
            holder.doorIcon.setBackgroundResource(mList.get(position).getDoorIcon());
            // Picking a preset row makes this bind clear costomzieName, so a typed custom name is
            // dropped once another row is selected.
            holder.doorSelectIcon.setSelected(selectIndex == position);
            if(selectIndex == position){
                holder.doorSelectIcon.setVisibility(View.VISIBLE);
                if(mList.size()-1 == position){
                    holder.cumstomizeName.setText(costomzieName);
                }else{
                    costomzieName = "";
                }
            }else{
                holder.doorSelectIcon.setVisibility(View.GONE);
            }
            // The customize row never shows the check mark. Its name field is visible when a
            // custom name exists or when the row itself is selected, and its title uses a
            // different colour.
            if(mList.size()-1 == position){
                holder.doorSelectIcon.setVisibility(View.GONE);
                holder.cumstomizeIv.setVisibility(View.VISIBLE);
                if(!costomzieName.isEmpty() || selectIndex == mList.size()-1){
                    holder.cumstomizeName.setVisibility(View.VISIBLE);
                }else{
                    holder.cumstomizeName.setVisibility(View.GONE);
                }
                holder.doorName.setTextColor(mContext.getResources().getColor(R.color.color_title_devices));
            }else{
                holder.cumstomizeIv.setVisibility(View.GONE);
                holder.cumstomizeName.setVisibility(View.GONE);
                holder.doorName.setTextColor(mContext.getResources().getColor(R.color.color_title_text_black));
            }
            holder.doorRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the position captured at bind time; the full redraw moves the check
                    // mark before the listener is told.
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
    public int getItemViewType(int position) {
        // The layout value set in setVerticalDataList doubles as the view type.
        return mList.get(position).getLayout();
    }

    public class DoorViewHolder extends RecyclerView.ViewHolder {
        //通用
        private int type;
        TextView doorName, cumstomizeName;
        ImageView doorIcon, doorSelectIcon, cumstomizeIv;
        RelativeLayout doorRL;

        public DoorViewHolder(View itemView, int type) {
            super(itemView);
            this.type = type;
            // Header holders only have doorName; the icon, check, row and customize fields stay
            // null.
            if (type <= 2) {
                doorName = (TextView) itemView.findViewById(R.id.a_guide_door_type_tv);
            } else {
                doorIcon = (ImageView) itemView.findViewById(R.id.a_guide_door_name_icon);
                doorSelectIcon = (ImageView) itemView.findViewById(R.id.a_guide_door_select_iv);
                doorName = (TextView) itemView.findViewById(R.id.a_guide_door_name_tv);
                doorRL = (RelativeLayout) itemView.findViewById(R.id.a_guide_door_rl);
                cumstomizeName = (TextView) itemView.findViewById(R.id.a_guide_door_customize_name);
                cumstomizeIv = (ImageView) itemView.findViewById(R.id.a_guide_door_customize_iv);
            }

        }

        public int getType() {
            return type;
        }
    }


    /**
     * Receives the tapped entry, including the customize entry.
     */
    public interface DoorPositionCall {
        public void onPosition(ItemDoorInfo itemDoorInfo);
    }

}
