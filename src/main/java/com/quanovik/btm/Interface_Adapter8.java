/*
 * Drives a list whose rows each hold eight channel buttons, using the key_line8 layout, with
 * numbering continuing across rows. It follows the same scheme as Interface_Adapter at a width of
 * eight. getView writes each button's channel number, takes its selection from the shared
 * FulShIndData table, and sets label, text style and background from the row's Ind8State. onClick
 * maps a pressed button back to its table slot, toggles selection there and in the row, and
 * triggers a redraw. Text sizes are half the resource values so that eight labels fit a row. Init
 * must supply the table before the first draw or click, since both paths dereference it directly.
 */
package com.quanovik.btm;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.quanovik.btm.BtmTransport.FulShIndData;
import com.quanovik.btm.BtmTransport.Ind8State;

import java.util.ArrayList;

public class Interface_Adapter8 extends BaseAdapter implements Button.OnClickListener{

    Context context;

    ArrayList<Ind8State> data = new ArrayList<Ind8State>();   // Массив 8 состояний шта
    /**
     * Table shared by all rows and indexed by IndShNumber-1, so an n-row list needs at least n*8
     * entries. Its Select flags are the ones getView trusts, and its ConnectFlag gates both clicks
     * and colouring.
     */
    private FulShIndData FullIndData;
    //	------------------- Чтение параметров из ресурсов----------------------------------
    private float 				NormalTexSize;
    private float 				SelectTextSize;

    /**
     * Used on every getView for the two text dimensions and the named colours.
     */
    Resources res;
    /**
     * Some values repeat across groups (STATE_SENSOR = STATE_OX_SHUTTER = 1, STATE_TRAVEL =
     * STATE_PG_SHUTTER = 3). Each group is only compared with its own field: ShType, PhysState or
     * LogicState.
     */
    private final static int  STATE_NONE =                  0;
    private final static int  STATE_OX_SHUTTER =            1;
    private final static int  STATE_TR_SHUTTER=             2;
    private final static int  STATE_PG_SHUTTER=             3;
    private final static int  STATE_SENSOR =                1;
    private final static int  STATE_TRAVEL =                3;
    private final static int  STATE_VALVE  =                2;
    private final static int  STATE_OBSTRUCTED=             4;
    private final static int  STATE_SHORT=                  5;
    private final static int  STATE_COMMAND=                6;
    private final static int  STATE_ERROR=                  7;

    /**
     * Keeps the caller's list itself, not a copy, so edits to it show after notifyDataSetChanged.
     * A null argument leaves the empty default list and the list shows no rows.
     */
    public Interface_Adapter8(Context settings, ArrayList<Ind8State> arr) {

        if (arr!=null) data=arr;
        context = settings;
        res = context.getResources();

    } // конструктор

    /**
     * Stores the reference without redrawing. A caller replacing the table after the list appears
     * must request notifyDataSetChanged itself.
     */
    public void Init(FulShIndData IndData) {
        FullIndData=IndData;
    }



    @Override
    public int getCount() {
        return data.size(); // вернуть кол-во элементов
    }

    // элемент по позиции
    @Override
    public Object getItem(int num) {
        return data.get(num);
    }

    // id по позиции
    @Override
    public long getItemId(int id) {
        return id;
    }


    // нажатие кнопки ШТА
    @Override
    public void onClick(View v) {

        // 255 stays when the view's id is none of the eight button ids, and the click then changes
        // nothing.
        int ButtonNumber=255;

        // While disconnected no selection may change, though the redraw at the end still runs.
        if (FullIndData.ConnectFlag) {

            // Команды Управление кнопкой ШТА

            String Idd=v.getTag().toString();

            if (v.getId() == (R.id.sh_1)) ButtonNumber =0;
            if (v.getId() == (R.id.sh_2)) ButtonNumber =1;
            if (v.getId() == (R.id.sh_3)) ButtonNumber =2;
            if (v.getId() == (R.id.sh_4)) ButtonNumber =3;
            if (v.getId() == (R.id.sh_5)) ButtonNumber =4;
            if (v.getId() == (R.id.sh_6)) ButtonNumber =5;
            if (v.getId() == (R.id.sh_7)) ButtonNumber =6;
            if (v.getId() == (R.id.sh_8)) ButtonNumber =7;

            if (ButtonNumber != 255) {

                // The tag is the row position stored as text in getView, such as "3" for the
                // fourth row.
                int Index = Integer.parseInt(Idd);

                Ind8State DataState= data.get(Index);

                // IndShNumber is 1-based. For row 3, button index 5 it is 3*8+6 = 30, so the table
                // slot is 29.
                int ShIndex= DataState.State[ButtonNumber].IndShNumber-1;

                int Result=FullIndData.FullShState[ShIndex].LogicState;
                int ShType=FullIndData.FullShState[ShIndex].ShType;

                // A table type of 2 or 3 blocks selection. Both Select flags are cleared and
                // Result is forced to STATE_NONE so the toggle below is skipped.
                switch (ShType) {
                    case STATE_TR_SHUTTER:                                 // ШТ Заслонка
                        DataState.State[ButtonNumber].Select=false;
                        FullIndData.FullShState[ShIndex].Select=false;
                        Result=STATE_NONE;
                        break;
                    case STATE_PG_SHUTTER:                                 // ШТ Заслонка
                        DataState.State[ButtonNumber].Select=false;
                        FullIndData.FullShState[ShIndex].Select=false;
                        Result=STATE_NONE;
                        break;

                }

                // Other types toggle only when the table's logic state is non-zero. The row flag
                // and table flag flip together so both agree when getView copies from the table.
                if (Result != STATE_NONE) {

                    if (DataState.State[ButtonNumber].Select) {
                        DataState.State[ButtonNumber].Select=false;
                        FullIndData.FullShState[ShIndex].Select=false;
                    } else {
                        DataState.State[ButtonNumber].Select=true;
                        FullIndData.FullShState[ShIndex].Select=true;
                    }
                }

            }

        }

        // Always called, so every visible row is restyled from current data.
        notifyDataSetChanged(); //  обновление ListView
    }


    // пункт списка
    @Override
    public View getView(int position, View someView, ViewGroup parent){

        if (someView == null) {
            // Views are recycled across positions, so each property set below must be reset on
            // every call or it keeps another row's value.
            someView = LayoutInflater.from(context).inflate(R.layout.key_line8, parent, false);
        }

        // One entry per column, filled in column order so that Sh[k] matches State[k].
        Button [] Sh = new Button[8];

        Ind8State DataState= data.get(position);                             // Получили данные ШТА

        Sh[0]= (Button)someView.findViewById(R.id.sh_1);
        // Every button in the row shares this adapter as listener. The tag gives the row and the
        // view id gives the column.
        Sh[0].setTag(String.valueOf(position));                               // Тег - номер строки
        Sh[0].setOnClickListener(this);

        Sh[1]= (Button)someView.findViewById(R.id.sh_2);
        Sh[1].setTag(String.valueOf(position));                               // Тег - номер строки
        Sh[1].setOnClickListener(this);

        Sh[2]= (Button)someView.findViewById(R.id.sh_3);
        Sh[2].setTag(String.valueOf(position));                               // Тег - номер строки
        Sh[2].setOnClickListener(this);

        Sh[3]= (Button)someView.findViewById(R.id.sh_4);
        Sh[3].setTag(String.valueOf(position));                               // Тег - номер строки
        Sh[3].setOnClickListener(this);

        Sh[4]= (Button)someView.findViewById(R.id.sh_5);
        Sh[4].setTag(String.valueOf(position));                               // Тег - номер строки
        Sh[4].setOnClickListener(this);

        Sh[5]= (Button)someView.findViewById(R.id.sh_6);
        Sh[5].setTag(String.valueOf(position));                               // Тег - номер строки
        Sh[5].setOnClickListener(this);

        Sh[6]= (Button)someView.findViewById(R.id.sh_7);
        Sh[6].setTag(String.valueOf(position));                               // Тег - номер строки
        Sh[6].setOnClickListener(this);

        Sh[7]= (Button)someView.findViewById(R.id.sh_8);
        Sh[7].setTag(String.valueOf(position));                               // Тег - номер строки
        Sh[7].setOnClickListener(this);

        // Row 0 gets 1..8 and row 1 gets 9..16. onClick later subtracts 1 from these to reach the
        // shared table.
        DataState.State[0].IndShNumber=position*8 +1;                       // 1 Номер шта
        DataState.State[1].IndShNumber=position*8 +2;
        DataState.State[2].IndShNumber=position*8 +3;
        DataState.State[3].IndShNumber=position*8 +4;
        DataState.State[4].IndShNumber=position*8 +5;
        DataState.State[5].IndShNumber=position*8 +6;
        DataState.State[6].IndShNumber=position*8 +7;
        DataState.State[7].IndShNumber=position*8 +8;

        // ------------------- Чтение параметров из ресурсов----------------------------------
        NormalTexSize 	=res.getDimension(R.dimen.NormalTexSize)/2;
        SelectTextSize 	=res.getDimension(R.dimen.SelectTextSize)/2;

        int Result;
        for (int Ind = 0; Ind < 8; Ind++) {
//			--------------- установка Типа Штка --------------------------------
            Result= DataState.State[Ind].ShType;

            // The label prefix comes from the row's ShType. For example, type 1 at number 12 gives
            // "O12". Type 0 or any unknown value gives "Nc".
            switch (Result) {
                case STATE_OX_SHUTTER:                                 // ШТ Заслонка
                    Sh[Ind].setText("O"+DataState.State[Ind].IndShNumber);
                    break;
                case STATE_TR_SHUTTER:                                 // ШТ Заслонка
                    Sh[Ind].setText("T"+DataState.State[Ind].IndShNumber);
                    break;
                case STATE_PG_SHUTTER:                                 // ШТ Заслонка
                    Sh[Ind].setText("P"+DataState.State[Ind].IndShNumber);
                    break;

                case STATE_NONE:                                       // Нет Шта
                default:
                    Sh[Ind].setText("Nc"+DataState.State[Ind].IndShNumber);                                    // Нет Шта
                    break;
            }
//			---------------------- Get Indicator Number  State ------------------------------------
            Result=	DataState.State[Ind].PhysState;

            int Number= DataState.State[Ind].IndShNumber-1;
            // The table's flag is copied into the row, so a selection made on an earlier bind is
            // kept.
            if (FullIndData.FullShState[Number].Select==false) {
                DataState.State[Ind].Select=false;
            } else {
                DataState.State[Ind].Select=true;
            }

            // The style is applied before the explicit size and colour because a style may set
            // both, and the later calls win. PhysState equal to STATE_SENSOR gives green text; any
            // other value gives red.
            if (Result!= STATE_SENSOR) {
                if (!DataState.State[Ind].Select) {
                    Sh[Ind].setTextAppearance(context, R.style.NormalFont);
                    Sh[Ind].setTextSize(TypedValue.COMPLEX_UNIT_PX, NormalTexSize);
                } else {
                    Sh[Ind].setTextAppearance(context, R.style.SelectFont);
                    Sh[Ind].setTextSize(TypedValue.COMPLEX_UNIT_PX, SelectTextSize);
                }
                Sh[Ind].setTextColor(res.getColor(R.color.RED));
            } else {
                if (!DataState.State[Ind].Select) {
                    Sh[Ind].setTextAppearance(context, R.style.NormalFont);
                    Sh[Ind].setTextSize(TypedValue.COMPLEX_UNIT_PX, NormalTexSize);
                } else {
                    Sh[Ind].setTextAppearance(context, R.style.SelectFont);
                    Sh[Ind].setTextSize(TypedValue.COMPLEX_UNIT_PX, SelectTextSize);
                }
                Sh[Ind].setTextColor(res.getColor(R.color.GREEN));
            }
//			---------------------- Get Indicator Logic  State ------------------------------------
            Result=DataState.State[Ind].LogicState;

            // Disconnection forces the grey branch for all eight buttons.
            if (!FullIndData.ConnectFlag ) {
                Result=STATE_NONE;                   // стереть все
            }

            switch (Result) {
                // Besides the grey background, this branch replaces the type label with "Sh" plus
                // the number and turns the red or green text black.
                case STATE_NONE:                                 // Нет ШТА
                    Sh[Ind].setBackgroundColor(Color.GRAY);           // Фон кнопки
                    Sh[Ind].setText("Sh"+DataState.State[Ind].IndShNumber);
                    Sh[Ind].setTextColor(res.getColor(R.color.BLACK));                          // Черный
                    break;
                case STATE_OBSTRUCTED:                              // Препятствие
                    Sh[Ind].setBackgroundColor(Color.YELLOW);                                      //  Желтый
                    break;
                case STATE_TRAVEL:                                  // В движении
                    Sh[Ind].setBackgroundColor(res.getColor(R.color.MediumVioletRed));                                // Малиновый
                    break;
                case STATE_OX_SHUTTER:                                 // Заслонка Открыта
                    Sh[Ind].setBackgroundColor(Color.BLUE);                                   // Синий
                    break;
                case STATE_TR_SHUTTER:                                 // Заслонка закрыта
                    Sh[Ind].setBackgroundColor(res.getColor(R.color.LimeGreen));                                      // зеленый

                    break;
                // Logic states 4, 5 and 6 all show yellow and differ only in their case labels.
                case STATE_COMMAND:                                 // Команда
                    Sh[Ind].setBackgroundColor(Color.YELLOW);
                    break;
                case STATE_SHORT:                                   // Короткое замыкание
                    Sh[Ind].setBackgroundColor(Color.YELLOW);                                   //  Желтый
                    break;
                case STATE_ERROR:                                   // Ошибка
                    Sh[Ind].setBackgroundColor(Color.WHITE);                                   // Белый
                    break;
                // Any other value sets no background, so a recycled button keeps its earlier
                // colour.
                default:
                    break;
            }

        }

        return someView;
    }

}
