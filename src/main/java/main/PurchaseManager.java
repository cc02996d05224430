/*
 * Runs in-game purchases and keeps their results between sessions. A caller picks an item with
 * setselectTestDesc, which stores the index and arms a pending flag; payMent then asks
 * PaymentGateway for payment, applies that item's reward on success and saves. The static arrays
 * prices, status and desc are parallel and indexed by the same selection. saveData and loadData
 * write and read status, two GameData2 flags and gold as one record in a record store, so their
 * field order must match.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.PaymentGateway;

public final class PurchaseManager {
    private static int[] prices={4,2,2,2,2};
    /**
     * An entry of -1 makes payMent call recordPurchase for that item on a successful payment; the
     * arrays are overwritten by loadData.
     */
    private static int[] status={1,-1,-1,1,-1};
    private static int selection=0;
    private static boolean needdraw=false;

    public PurchaseManager()
    {

    }

    static void payMent()

    {
        // Without a prior setselectTestDesc call nothing happens, and the flag is cleared at the
        // end, so each selection yields at most one payment request.
        if(!needdraw)return;
        // The item code is selection+1 padded to two digits, so selection 3 sends "04", and the
        // amount is price times ten, so item 0 sends 40.
        boolean result=PaymentGateway.requestPayment(cMIDlet.instance,cMIDlet.display,desc[selection],"105","09",
            selection+1<10?"0"+(selection+1):""+(selection+1),
            "01",prices[selection]*10);
        boolean firstPurchase=status[selection]==-1;


        if(result&&firstPurchase)
        {
            PaymentGateway.recordPurchase(String.valueOf(selection+1),0);

        }
        if(result)
        {
            switch(selection)
            {
                case 0:
                    GameData2.warnOnLowGold=true;
                    break;
                case 1:
                    GameData2.addGold(200000);
                    upgradeSkills();
                    break;
                case 2:
                    TitleScreen.menuState.turnPhase=2;
                    upgradeSkills();
                    break;
                case 3:

                    GameData2.skillEnabled=true;
                    upgradeSkills();
                    break;
                case 4:
                    TitleScreen.menuState.defeatEnemies();
                    break;
            }
            // Whatever the selection, every successful payment also grants five each of these two
            // status items.
            GameData2.addStatusItem(0x2d,5);
            GameData2.addStatusItem(0x36,5);

            // Saving right after the reward keeps the new gold and flags if the game is closed.
            saveData();
        }
        else
        {
            // Only a declined purchase of item 0 is reported to the title screen; other declines
            // are silent.
            if(selection==0)
            {
                cMIDlet.titleScreen.onPurchaseDeclined();
            }
        }

        needdraw=false;
    }

    public static void setselectTestDesc(int index)
    {

        // The index must lie in 0..4, because payMent uses it directly on prices, status and desc.
        selection=index;
        needdraw=true;
    }
    public static void launchDownloadPage()
    {
        try
        {
            ((MIDlet) cMIDlet.instance).platformRequest("g.uc.cn");
        }
        catch(Exception e)
        {

        }

    }

    // raises every party member three levels, learning any new skills, then restores hp and mp
    private static void upgradeSkills()
    {
        for(int c=0;c<TitleScreen.menuState.getHeroCount();c++)
        {

            for(int c2=0;c2<3;c2++)
            {
                // The level rises one step at a time so findLevelIndex is checked at each
                // intermediate level and no skill along the way is skipped.
                GameData2.levels[c]++;
                if(GameData2.findLevelIndex(c)>=0)
                {
                    GameData2.addEquip(c,(short)GameData2.findLevelIndex(c));
                    TitleScreen.queueMessage("获得新技能《"+GameData2.getItemName(GameData2.findLevelIndex(c))+"》");

                }

            }
            GameData2.healHp(c,GameData2.getMaxHp(c));
            GameData2.healMp(c,GameData2.getMaxMp(c));
        }
    }

    public static void saveData()
    {
        byte[] data=null;
        try
        {
            ByteArrayOutputStream  bos1=new ByteArrayOutputStream();
            DataOutputStream os1 = new DataOutputStream(bos1);

            // The record holds five ints, two booleans and one int, 26 bytes in all.
            for(int c=0;c<status.length;c++)
            {
                os1.writeInt(status[c]);
            }
            os1.writeBoolean(GameData2.warnOnLowGold);
            os1.writeBoolean(GameData2.skillEnabled);
            os1.writeInt(GameData2.gold);
            data=bos1.toByteArray();
            bos1.close();
            os1.close();
        }
        catch(Exception ee)
        {
        }
        try
        {
            RecordStore store;
            store=RecordStore.openRecordStore("buylikeshoalin4",true);
            if(store.getNumRecords()>0)//use existing record
            {
                // If serialization failed, data is still null, data.length throws, and the catch
                // below leaves the store unchanged.
                store.setRecord(1,data,0,data.length);
            }
            else//no records yet, add a new one
            {
                store.addRecord(data,0,data.length);
            }
            store.closeRecordStore();
        }
        catch(Exception e)
        {
            return;
        }
    }
    public static void loadData()
    {
        ByteArrayInputStream bis=null;
        DataInputStream is=null;
        try
        {
            RecordStore store;
            // Passing true creates an empty store on the first run; with no records the static
            // defaults are kept.
            store=RecordStore.openRecordStore("buylikeshoalin4",true);
            if(store.getNumRecords()>0)//use existing record
            {
                byte[] data;
                data=store.getRecord(1);
                bis = new ByteArrayInputStream(data);
                is = new DataInputStream(bis);
                // Fields must be read in exactly the order saveData writes them.
                for(int c=0;c<status.length;c++)
                {
                    status[c]=is.readInt();

                }
                GameData2.warnOnLowGold=is.readBoolean();
                GameData2.skillEnabled=is.readBoolean();
                GameData2.gold=is.readInt();
                bis.close();
                is.close();

            }

            store.closeRecordStore();
        }
        catch(Exception e)
        {
            // A failure part way through leaves any values already read in place.
            System.out.println(e.toString());
            return;
        }

    }



    /**
     * The purchase texts shown to the player, in the same order as prices and status.
     */
    static private String[] desc = { "只需4元，立即开启剧情模式所有关卡，赠送5个千日红，5个百神聚。",
            "只需2元，立即获得200000金币。赠送5个千日红，5个百神聚，并且当前所有人物均可提升3级。",
            "只需2元，立即原地复活，满血满魔法，赠送5个千日红，5个百神聚，并且当前所有人物均可提升3级。",
            "还再为频繁的遇敌而头疼吗？只需2元，开启《腾云驾雾》技能。按7键释放技能，可避开敌人的追击。赠送5个千日红，5个百神聚，并且当前所有人物均可提升3级。",
            "只需2元，立即秒杀战斗中的所有敌人。另赠送5个千日红，5个百神聚。"};

}
