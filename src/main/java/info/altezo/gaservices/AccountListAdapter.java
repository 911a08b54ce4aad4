/*
 * Shows a list of AccountModel entries as RecyclerView rows, each with the account name, a
 * checkbox and a code built by Token from the entry's stored code. A touch on the name is timed:
 * release before two seconds opens Scanner for that account, while holding past two seconds starts
 * a drag through the hosting Accounts activity. A click on the code opens Zoom. Drags swap both
 * list slots and order values and save both entries through App, while dismissals only drop the
 * entry from the list.
 */
package info.altezo.gaservices;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import info.altezo.gaservices.helper.ItemTouchHelperAdapter;
import info.altezo.gaservices.helper.ItemTouchHelperViewHolder;
import info.altezo.gaservices.helper.OnStartDragListener;

import java.util.ArrayList;
import java.util.Collections;

public class AccountListAdapter extends RecyclerView.Adapter<AccountListAdapter.ItemViewHolder>
        implements ItemTouchHelperAdapter {
    public final String TAG="GAC-LAD";
    /**
     * Shared with the caller until reload() swaps in a new list, after which changes made here no
     * longer reach the caller's list.
     */
    public ArrayList<AccountModel> mModel;
    /**
     * One flag for all rows: set by the delayed runnable of whichever row is held, cleared on each
     * ACTION_DOWN and read on ACTION_UP.
     */
    public boolean mLongPressed=false;
    public float mInitialTouchX=0;
    Context mCtx=null;
    App mApp=null;

    private OnStartDragListener mDragStartListener=null;
    /**
     * ctx must be an Accounts activity and an Act, or the casts throw ClassCastException.
     */
    public AccountListAdapter(ArrayList<AccountModel> model,Context ctx){
        mModel=model;
        mCtx=ctx;
        mApp=((Accounts) mCtx).mApp;
        RecyclerView recyclerView=(RecyclerView)((Act) ctx).findViewById(R.id.dragaccounts);
        mDragStartListener=(Accounts) ctx;

    }
    public void reload(){
        mModel=mApp.loadAccounts();
        this.notifyDataSetChanged();
    }
    /**
     * Linear search returning the first entry whose name equals acct, so duplicate names always
     * resolve to the first; an entry with a null name throws NullPointerException.
     */
    public AccountModel getItemByAcct(String acct){
        AccountModel ret=null;
        if(mModel!=null){
            for (AccountModel m:mModel){
                if(m.account.equals(acct)){
                    ret=m;
                    break;
                }
            }
            return ret;
        }else{
            return null;
        }
    }
    /**
     * Returns null past the end, but a negative position still throws from ArrayList.get.
     */
    public Object getItem(int position){
        return position<mModel.size()? mModel.get(position):null;
    }
    public long getItemId(int position){
        return 0;
    }


    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.account,parent, false);
        ItemViewHolder itemViewHolder = new ItemViewHolder(view);
        return itemViewHolder;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final View row=holder.itemView;
        row.setSelected(false);
        final TextView txtAccount=(TextView)row.findViewById(R.id.txtAccount);
        txtAccount.setText(mModel.get(position).account);

        final CheckBox cb=(CheckBox)row.findViewById(R.id.chkAccount);
        cb.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The checked state lives in the model, so it survives rebinding. The row's place
                // is read now: a drag or a dismissal moves rows without binding them again.
                int pos = holder.getAdapterPosition();
                if(mModel.get(pos).isClicked)
                    mModel.get(pos).isClicked=false;
                else
                    mModel.get(pos).isClicked=true;
            }
        });
        // Recycled rows keep the last checkbox state, so it is reset from the model on every bind.
        if(mModel.get(position).isClicked)
            cb.setChecked(true);
        else
            cb.setChecked(false);


        TextView code=(TextView)row.findViewById(R.id.txtCode);
        // The code is built only at bind time, so the shown value changes only when the row is
        // bound again.
        Token token=new Token(mModel.get(position).code,6);
        code.setText(token.generateToken());

        code.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                App.d(TAG,"onclick");
                onClickToken(row);
            }
        });

        final Handler handler = new Handler();
        // Runs only if no move, release or cancel removes it from the handler first.
        final Runnable longPressed = new Runnable() {
            public void run() {
                mLongPressed=true;
                App.d(TAG,"startdrag");
                mDragStartListener.onStartDrag(holder);
            }
        };
        txtAccount.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret=true;
                App.d(TAG,"ontouch "+(event.getAction() & MotionEvent.ACTION_MASK)+" "+MotionEvent.ACTION_DOWN);
                switch(event.getAction() & MotionEvent.ACTION_MASK){
                    // Starts the hold timer: with no other event within 2000 ms the runnable flags
                    // a long press and begins the drag.
                    case MotionEvent.ACTION_DOWN:
                        mLongPressed=false;
                        mInitialTouchX=event.getRawX();
                        handler.postDelayed(longPressed,2*1000);
                        break;
                    // Any movement ends the hold, and returning false leaves the gesture to other
                    // handlers.
                    case MotionEvent.ACTION_MOVE:
                        handler.removeCallbacks(longPressed);
                        ret=false;
                        break;
                    // A release before the timer fires counts as a tap; after it fires the drag
                    // already owns the gesture, so the event is not consumed.
                    case MotionEvent.ACTION_UP:
                        handler.removeCallbacks(longPressed);
                        App.d(TAG,event.getRawX()+" "+mInitialTouchX);
                        if(!mLongPressed)
                            onClickAcct(row);
                        else
                            ret=false;
                        break;
                    // Cancel and any other action also stop the timer so no drag starts late.
                    default:
                        handler.removeCallbacks(longPressed);
                        ret=false;
                }

                return ret;
            }
        });

    }
    /**
     * Finds the entry by the name shown in the row, tints the row, builds a fresh code and opens
     * Zoom with the name, that code and the stored code.
     */
    public void onClickToken(View row){
        TextView txtAcct=(TextView)row.findViewById(R.id.txtAccount);
        if(txtAcct!=null && mModel!=null) {
            final AccountModel m = getItemByAcct(txtAcct.getText().toString());
            if(m!=null) {
                App.d(TAG, "click");
                if (m != null) {
                    row.setBackgroundColor(Color.LTGRAY);
                    Token token = new Token(m.code, 6);
                    String t = token.generateToken();
                    Intent intent = new Intent(mCtx, Zoom.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setAction("info.altezo.gaservices.ZOOM");
                    intent.putExtra("account", m.account);
                    intent.putExtra("code", t);
                    intent.putExtra("secret", m.code);
                    mCtx.startActivity(intent);

                }
            }
        }
    }
    /**
     * Finds the entry by its shown name, tints the row and opens Scanner with the action from the
     * scan_intent string, the name and the stored code.
     */
    public void onClickAcct(View row){
        TextView txtAcct=(TextView)row.findViewById(R.id.txtAccount);
        if(txtAcct!=null && mModel!=null) {
            final AccountModel m = getItemByAcct(txtAcct.getText().toString());
            if(m!=null) {
                App.d(TAG, "clickAcct");
                if (m != null && mCtx != null) {
                    row.setBackgroundColor(Color.LTGRAY);
                    Intent intent = new Intent(mCtx, Scanner.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setAction(mCtx.getString(R.string.scan_intent));
                    intent.putExtra("owner", App.PACKAGE_NAME);
                    intent.putExtra("acct",m.account);
                    intent.putExtra("code", m.code);
                    intent.putExtra("owner", App.PACKAGE_NAME);
                    mCtx.startActivity(intent);
                }
            }
        }
    }

    /**
     * Removes the entry from the list only; no save call is made here.
     */
    @Override
    public     void onItemDismiss(int position) {
        mModel.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * Positions are read before the swap. Swapping the order values as well keeps each order with
     * its slot: with slot 0 at order 5 and slot 1 at order 7, the moved entries end with 5 at slot
     * 0 and 7 at slot 1, and both are saved.
     */
    @Override
    public boolean onItemMove(RecyclerView.ViewHolder fromViewHolder,RecyclerView.ViewHolder toViewHolder){
        final int fp=fromViewHolder.getAdapterPosition();
        final int tp=toViewHolder.getAdapterPosition();

        ((ItemViewHolder)fromViewHolder).itemMoved=true;
        Collections.swap(mModel, fp, tp);
        int fpord=mModel.get(fp).order;
        mModel.get(fp).order=mModel.get(tp).order;
        mModel.get(tp).order=fpord;
        App.d(TAG,"on moved "+fp+" "+tp+" "+mModel.get(fp).order+" "+mModel.get(tp).order);
        ((Accounts)mCtx).mApp.saveAccount(mModel.get(fp),true);
        ((Accounts)mCtx).mApp.saveAccount(mModel.get(tp),true);
        // Returning true tells the drag helper the move was accepted.
        this.notifyItemMoved(fp,tp);
        return true;
    }


    @Override
    public int getItemCount(){return mModel.size();}
    /**
     * Counts entries whose checkbox is ticked.
     */
    public int getSelectedCount(){
        int ret=0;
        for (AccountModel m:mModel){
            if(m.isClicked)ret++;
        }
        return ret;
    }
    public void remove(int pos){
        mModel.remove(pos);
        notifyItemRemoved(pos);
    }
    public void remove(AccountModel m){
        // The index is taken before removal; AccountModel does not override equals, so matching is
        // by identity, and a model not in the list sends no notification.
        int pos=mModel.indexOf(m);
        mModel.remove(m);
        if(pos>=0)
            notifyItemRemoved(pos);
    }

    /**
     * itemMoved is cleared when a drag starts and set by onItemMove.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder implements
            ItemTouchHelperViewHolder
    {
        public final static String TAG="GAC-ALA";
        public boolean itemMoved=false;
        public ItemViewHolder(View itemView){
            super(itemView);
        }
        @Override
        public void onItemSelected() {
            itemMoved=false;
            App.d(TAG,"selected");
            // Grey marks the row while it is being dragged; onItemClear clears it.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear(ItemTouchHelperAdapter adapter) {
            final int pos=getAdapterPosition();
            AccountListAdapter listAdapter=(AccountListAdapter) adapter;
            App.d(TAG,"clear");
            itemView.setBackgroundColor(0);
            if(!itemMoved && pos >= 0  && pos <listAdapter.getItemCount()){
            }
        }


    }
}
