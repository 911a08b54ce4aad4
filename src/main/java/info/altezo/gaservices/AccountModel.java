/*
 * Holds one account entry: its name, stored code, checkbox state and sort position. Entries sort
 * by order, and NO_ORDER marks entries with no position.
 */
package info.altezo.gaservices;

public class AccountModel implements Comparable<AccountModel> {
    public static final int NO_ORDER=1000000;
    public boolean isClicked;
    public String account;
    public String code;
    public int order=NO_ORDER;
    /**
     * clicked becomes the initial isClicked state.
     */
    public AccountModel(boolean clicked,String accountName,String code){
        initModel(clicked,accountName,code,NO_ORDER);
    }
    public AccountModel(boolean clicked,String accountName,String code,int order){
        initModel(clicked,accountName,code,order);
    }
    public void initModel(boolean clicked,String accountName,String code,int order){
        isClicked= clicked;
        this.account= accountName;
        this.code=code;
        this.order=order;
    }
    /**
     * Names decide only when both entries have NO_ORDER; otherwise order decides, so an entry at
     * order 3 sorts before one left at NO_ORDER (1000000).
     */
    public int compareTo(AccountModel m){
        return m.order==AccountModel.NO_ORDER && order==AccountModel.NO_ORDER?
                account.compareTo(m.account):
                new Integer(order).compareTo(new Integer(m.order));
    }
    @Override
    public String toString(){
        return account;
    }
}
