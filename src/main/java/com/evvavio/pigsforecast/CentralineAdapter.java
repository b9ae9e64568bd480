/*
 * Builds list rows for forecast entries using two layouts. An entry whose nome is empty becomes a
 * region header showing nazione and regione. Any other entry becomes a station row with code,
 * name, speed, a rotated arrow, a colour-coded timestamp, and favourite, alarm and sort icons.
 * Each getView call inflates a fresh row and stores its ViewHolder as the view's tag, which the
 * favourite click handlers read back through the clicked icon's parent. Station rows read the
 * arrow preference and the sort_mode flag from MainActivity.my, and favourite toggles write
 * through to the Centraline table.
 */
package com.evvavio.pigsforecast;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvavio.pigsforecast.api.struct_previsione;
import com.evvavio.pigsforecast.db.Centraline;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CentralineAdapter extends ArrayAdapter<struct_previsione> {
    /**
     * Obtained once from the context's layout inflater service and used for both row layouts.
     */
    private LayoutInflater inflater;

    public CentralineAdapter(Context context, int textViewResourceId, List<struct_previsione> previsioni) {
        super(context, textViewResourceId, previsioni);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        final struct_previsione previsione = getItem(position);

        // An empty nome marks a region header entry; nome must not be null, or equals throws here.
        if (! previsione.nome.equals("")) {
            holder = new ViewHolder();
            // The passed convertView is replaced by a freshly inflated row, so a row built with
            // one layout is never handed the other entry type.
            convertView = inflater.inflate(R.layout.centraline_lista, null);

            holder.nome = (TextView) convertView.findViewById(R.id.nome_centralina);
            holder.nodi = (TextView) convertView.findViewById(R.id.nodi);
            holder.direzione = (TextView) convertView.findViewById(R.id.direzione);
            holder.data = (TextView) convertView.findViewById(R.id.data);
            holder.bussola = (ImageView) convertView.findViewById(R.id.bussola);
            holder.code = (TextView) convertView.findViewById(R.id.code);
            holder.preferito = (ImageView) convertView.findViewById(R.id.preferito);
            holder.preferito_check = (ImageView) convertView.findViewById(R.id.preferito_check);
            holder.allarme = (ImageView) convertView.findViewById(R.id.allarme);
            holder.allarme_block = (ImageView) convertView.findViewById(R.id.allarme_block);
            holder.move = (ImageView) convertView.findViewById(R.id.move);
            // Records which layout was inflated, so the fill step below picks the matching branch.
            holder.is_regione = false;

            convertView.setTag(holder);
        } else {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.centraline_lista_reg, null);

            holder.nome = (TextView) convertView.findViewById(R.id.regione);
            holder.is_regione = true;

            convertView.setTag(holder);
        }

        if (holder.is_regione) {
            // With no nazione the header shows only the region; otherwise nazione "Italia" and
            // regione "Liguria" give "Italia : Liguria".
            if (previsione.zona.nazione.equals("")) {
                holder.nome.setText(previsione.zona.regione);
            } else {
                holder.nome.setText(previsione.zona.nazione + " : " + previsione.zona.regione);
            }
        } else {
            holder.code.setText(previsione.code);
            holder.nome.setText(previsione.nome);
            // Concatenating with an empty string turns the numeric speed into text for setText.
            holder.nodi.setText("" + previsione.velocita);


            SharedPreferences preferences = MainActivity.my.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
            boolean direzione_freccia = preferences.getBoolean("direzione_freccia", false);

            // The arrow is rotated by the reported degrees, plus 180 unless direzione_freccia is
            // true; with the default false, 90 degrees is drawn at 270.
            holder.bussola.setRotation(previsione.direzione_gradi + (direzione_freccia ? 0 : 180));
            holder.direzione.setText(previsione.direzione);

            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
            holder.data.setText(df.format(previsione.data));
            // Green is the starting colour. The three age checks below run in order, and each
            // older threshold overrides the one before: an entry 45 minutes old ends orange, one
            // 90 minutes old ends red, and past 180 minutes the speed is also replaced by OFF
            // while the colour stays red.
            holder.data.setTextColor(Color.rgb(23, 170, 0));

            // stato della rilevazione
            Calendar cal20 = Calendar.getInstance();
            cal20.add(Calendar.MINUTE, -20);
            Date limit_20 = cal20.getTime();
            if (previsione.data.before(limit_20)) {
                holder.data.setTextColor(Color.rgb(248, 164, 0));
            }

            Calendar cal60 = Calendar.getInstance();
            cal60.add(Calendar.MINUTE, -60);
            Date limit_60 = cal60.getTime();
            if (previsione.data.before(limit_60)) {
                holder.data.setTextColor(Color.RED);
            }

            Calendar cal180 = Calendar.getInstance();
            cal180.add(Calendar.MINUTE, -180);
            Date limit_180 = cal180.getTime();
            if (previsione.data.before(limit_180)) {
                holder.nodi.setText("OFF");
            }

            // Hidden here by default; the sort-mode block at the end decides its final visibility.
            holder.move.setVisibility(View.GONE);

            if (previsione.preferito) {
                holder.preferito.setVisibility(View.INVISIBLE);
                holder.preferito_check.setVisibility(View.VISIBLE);
            } else {
                holder.preferito.setVisibility(View.VISIBLE);
                holder.preferito_check.setVisibility(View.INVISIBLE);
            }
            if (previsione.allarme) {
                holder.allarme.setVisibility(View.VISIBLE);
            } else {
                holder.allarme.setVisibility(View.GONE);
            }

            // Both click handlers reach the row's holder through the clicked icon's direct parent,
            // so each icon must sit directly in the row root that carries the tag. The station
            // code is read back from the row's code text.
            holder.preferito_check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder rowView = (ViewHolder) ((View)v.getParent()).getTag();
                    rowView.preferito.setVisibility(View.VISIBLE);
                    rowView.preferito_check.setVisibility(View.INVISIBLE);
                    // Also changes the captured entry, so a redraw from the same list keeps the
                    // new state.
                    previsione.preferito = false;

                    // update centralina
                    Centraline db = new Centraline(MainActivity.current_context);
                    db.unsetPreferito(rowView.code.getText().toString());

                    // The list is reloaded after removing a favourite only when menu_select is
                    // "0"; adding a favourite never triggers a reload.
                    if (MainActivity.menu_select.equals("0")) {
                        MainActivity.my.riaggiorna();
                    }
                }
            });

            holder.preferito.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder rowView = (ViewHolder) ((View)v.getParent()).getTag();
                    rowView.preferito.setVisibility(View.INVISIBLE);
                    rowView.preferito_check.setVisibility(View.VISIBLE);
                    previsione.preferito = true;

                    // update centralina
                    Centraline db = new Centraline(MainActivity.current_context);
                    db.setPreferito(rowView.code.getText().toString());
                }
            });

            // The block icon shows whenever api_update is false.
            if (previsione.api_update) {
                holder.allarme_block.setVisibility(View.GONE);
            } else {
                holder.allarme_block.setVisibility(View.VISIBLE);
            }

            // Sort mode overrides every icon visibility set above, leaving only the move handle
            // visible among the icons.
            if (MainActivity.my.sort_mode) {
                holder.move.setVisibility(View.VISIBLE);
                holder.allarme.setVisibility(View.GONE);
                holder.allarme_block.setVisibility(View.GONE);
                holder.preferito.setVisibility(View.GONE);
                holder.preferito_check.setVisibility(View.GONE);
            } else {
                holder.move.setVisibility(View.GONE);
            }
        }

        return convertView;
    }

    /**
     * Holds references to a row's child views and is stored as the row's tag. A region holder has
     * only nome set, so only the is_regione branch may touch it.
     */
    class ViewHolder {
        TextView code;
        TextView nome;
        TextView nodi;
        TextView direzione;
        TextView data;
        TextView regione_nome;
        ImageView bussola;
        ImageView preferito;
        ImageView preferito_check;
        ImageView allarme;
        ImageView allarme_block;
        ImageView move;

        boolean is_regione;
    }
}
