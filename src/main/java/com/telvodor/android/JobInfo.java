package com.telvodor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class JobInfo extends HSActivity {
	public final static String BTN_PROBLEM = "btnProblem";
	public final static String BTN_SITE_NOTES = "btnSiteNotes";
	public final static String BTN_SECURITY = "btnSecurity";
    public final static String BTN_SPECIAL_NEEDS = "btnSpecialNeeds";
	public final static String BTN_MORE = "btnMore";
	public final static String BTN_HISTORY = "btnHistory";
	public final static String BTN_ESTIMATE = "btnEstimate";

	private final Context CONTEXT = this;
	private boolean bDataChanged = false;
    private final ArrayList<HashMap<String, String>> mItemList = new ArrayList<HashMap<String, String>>();
	private ListView lvEstimateParts;
	private EstimatePartsAdapter epa;
	private EditText etNote;
	private Button btnProblem, btnSiteNotes, btnSecurity, btnSpecialNeeds, btnAssets, btnMore, btnHistory, btnEstimate;
    private Button btnBack;
    private SaveSettings settings = null;
	
	private String sServiceID;
	private String sSpecialNeeds;
    private final NumberFormat nfDecimal = NumberFormat.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jobinfo);

        Globals.validateData(CONTEXT);

        // Retain
        settings = (SaveSettings) getLastNonConfigurationInstance();
        if (settings != null) {
            if (settings.currentInfo == null) {
                settings.currentInfo = CurrentInfo.PROBLEM;
            }
            if (settings.partDialog != null) {
                settings.partDialog.show();
            }
        } else {
            settings = new SaveSettings();
        }
		
		nfDecimal.setMinimumFractionDigits(2);
		lvEstimateParts = findViewById(R.id.JobInfo_ListViewEstimateParts);
        btnProblem = findViewById(R.id.JobInfo_Problem);
		btnSiteNotes = findViewById(R.id.JobInfo_SiteNotes);
		btnSecurity = findViewById(R.id.JobInfo_Security);
        btnSpecialNeeds = findViewById(R.id.JobInfo_SpecialNeeds);
		btnAssets = findViewById(R.id.JobInfo_Assets);
		btnMore = findViewById(R.id.JobInfo_More);
		btnHistory = findViewById(R.id.JobInfo_History);
		btnEstimate = findViewById(R.id.JobInfo_Estimate);
        btnBack = findViewById(R.id.JobInfo_Back);
		
		sWorkOrder = Globals.getPreferenceString(CONTEXT, "WORK_ORDER", "CurrentWorkOrder");
		sServiceID = Globals.getPreferenceString(CONTEXT, "SERVICE_ID", "CurrentWorkOrder");
        sSpecialNeeds = Globals.getPreferenceString(CONTEXT, "SPECIAL_NEEDS", "CurrentWorkOrder");
		
		etNote = findViewById(R.id.JobInfo_EditText);
		etNote.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (etNote.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)) {
                    bDataChanged = true;
                }
            }
        });

		btnProblem.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
                try {
                    settings.currentInfo = CurrentInfo.PROBLEM;
                    lvEstimateParts.setVisibility(View.GONE);
                     if (bDataChanged) {
                         saveRecord();
                     }
                     if (!Globals.isNumeric(sWorkOrder)) {
                         etNote.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                         etNote.setSingleLine(false);
                     } else {
                         etNote.setInputType(InputType.TYPE_NULL);
                         etNote.setSingleLine(false);
                     }
                     etNote.setText(Globals.getPreferenceString(CONTEXT, "NOTES", "CurrentWorkOrder").replace("~", "\n"));
                     setTitle("Work Description");
                    Globals.changeButtonColor(CONTEXT, sWorkOrder, BTN_PROBLEM, "R");
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    enableButtons();
                }
			}
		});
		
		btnSiteNotes.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
                try {
                    settings.currentInfo = CurrentInfo.SITENOTE;
                    lvEstimateParts.setVisibility(View.GONE);
                     if (bDataChanged) {
                         saveRecord();
                     }
                     InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etNote.getWindowToken(), 0);
                    etNote.setInputType(InputType.TYPE_NULL);
                     etNote.setSingleLine(false);

                    etNote.setText(Globals.getPreferenceString(CONTEXT, "CONTACT_NOTE", "CurrentWorkOrder").replace("~", "\n"));
                     setTitle("Site Notes");
                    Globals.changeButtonColor(CONTEXT, sWorkOrder, BTN_SITE_NOTES, "R");
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    enableButtons();
                }
			}
		});
		
		btnSecurity.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
                try {
                    settings.currentInfo = CurrentInfo.SECURITY;
                    lvEstimateParts.setVisibility(View.GONE);
                     if (bDataChanged) {
                         saveRecord();
                     }
                     InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etNote.getWindowToken(), 0);
                    etNote.setInputType(InputType.TYPE_NULL);
                     etNote.setSingleLine(false);

                    etNote.setText(Globals.getPreferenceString(CONTEXT, "SECURITY_NOTE", "CurrentWorkOrder").replace("~", "\n"));
                     setTitle("Security Note");
                    Globals.changeButtonColor(CONTEXT, sWorkOrder, BTN_SECURITY, "R");
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    enableButtons();
                }
			}
		});

        btnSpecialNeeds.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                settings.currentInfo = CurrentInfo.SPECIAL_NEEDS;
                lvEstimateParts.setVisibility(View.GONE);
                if (bDataChanged) {
                    saveRecord();
                }
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etNote.getWindowToken(), 0);
                etNote.setInputType(InputType.TYPE_NULL);
                etNote.setSingleLine(false);

                etNote.setText(sSpecialNeeds.replace("~", "\n"));
                setTitle("Special Needs");
                Globals.changeButtonColor(CONTEXT, sWorkOrder, BTN_SPECIAL_NEEDS, "R");
            }
        });
		
		btnAssets.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(CONTEXT, AssetDropOff.class);
	        	i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
		});

        btnMore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
                try {
                     if (bDataChanged) {
                         saveRecord();
                     }
                     Intent i = new Intent(CONTEXT, UD.class);
                     startActivity(i);
                    // Change button to red
                    Globals.changeButtonColor(CONTEXT, sWorkOrder, BTN_MORE, "R");
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    enableButtons();
                }
			}
		});

        btnHistory.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    settings.currentInfo = CurrentInfo.HISTORY;
                    lvEstimateParts.setVisibility(View.GONE);
                     if (bDataChanged) {
                         saveRecord();
                     }
                     InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etNote.getWindowToken(), 0);
                    etNote.setInputType(InputType.TYPE_NULL);
                     etNote.setSingleLine(false);

                    etNote.setText(Globals.getPreferenceString(CONTEXT, "HISTORY_LINES", "CurrentWorkOrder").replace("~", "\n"));
                     setTitle("History");
                    Globals.changeButtonColor(CONTEXT, sWorkOrder, BTN_HISTORY, "R");
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    enableButtons();
                }
            }
        });

        btnEstimate.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    settings.currentInfo = CurrentInfo.ESTIMATE;
                    lvEstimateParts.setVisibility(View.VISIBLE);
                    if (bDataChanged) {
                        saveRecord();
                    }

                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etNote.getWindowToken(), 0);
                    etNote.setInputType(InputType.TYPE_NULL);
                    etNote.setSingleLine(false);

                    setTitle("Estimate List");
                    Globals.changeButtonColor(CONTEXT, sWorkOrder, BTN_ESTIMATE, "R");

                    String[] data = Globals.getPreferenceString(CONTEXT, "BID_LINES", "CurrentWorkOrder").split("\u0001", -1);
                    StringBuilder sEstimate = new StringBuilder();
                    final NumberFormat nf = NumberFormat.getCurrencyInstance();

                    if (Globals.gsShowDollars.equals("Y")) {
                        if (Globals.getSingleValueString("SELECT ShowDollars FROM Services WHERE service_id = " + Globals.addQuotes(sServiceID)).equals("Y")) {
                            sEstimate.append("Bid Amount: " + (Globals.isNumeric(data[0]) ? nf.format(Double.parseDouble(data[0])) : "$0.00") + "\n");
                        }
                    }
                    sEstimate.append("Man Hours: " + data[1] + "\n");
                    sEstimate.append("Actual Hours: " + data[2] + "\n");
                    sEstimate.append("Additional Notes: " + "\n" + data[3] + "\n");

                    etNote.setText(sEstimate.toString());

                    if (mItemList.size() == 0) {
                        for (int count = 4; count < data.length; count = count + 5) {
                            data[count + 2] = Globals.isNumeric(data[count + 2]) ? data[count + 2] : "0.00";
                            data[count + 3] = Globals.isNumeric(data[count + 3]) ? data[count + 3] : "0.00";
                            final double dQtyBid = Double.parseDouble(data[count + 2]);
                            final double dQtyUsed = Double.parseDouble(data[count + 3]);
                            final double dDiff = Double.parseDouble(data[count + 2]) - Double.parseDouble(data[count + 3]);

                            final HashMap<String, String> item = new HashMap<String, String>();
                            item.put("id", data[count]);
                            item.put("description", data[count + 1]);
                            item.put("comment", data[count + 4]);
                            item.put("budgeted", nfDecimal.format(dQtyBid));
                            item.put("used", nfDecimal.format(dQtyUsed));
                            item.put("difference", nfDecimal.format(dDiff));

                            mItemList.add(item);
                        }
                    }

                    // Use adapter to populate listview
                    epa = new EstimatePartsAdapter();

                    lvEstimateParts.setAdapter(epa);
                    lvEstimateParts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            settings.mItemMap = mItemList.get(position);
                            Log.v("lvEstimateParts", "Selected: " + settings.mItemMap.get("id"));
                            settings.partDialog = new AlertDialog.Builder(CONTEXT).setTitle("Add Part?").setMessage("Would you like to add this part to the current work order?")
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent i = new Intent(CONTEXT, Parts.class);
                                            i.putExtra("From", "JobInfo");
                                            i.putExtra("part_id", settings.mItemMap.get("id"));
                                            i.putExtra("OpenedFrom", "JobInfo");
                                            startActivity(i);
                                        }
                                    }).setNegativeButton(R.string.no, null)
                                    .create();
                            settings.partDialog.show();
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    enableButtons();
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (bDataChanged) {
                    saveRecord();
                }
                finish();
            }
        });
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!Globals.isNullOrEmpty(sSpecialNeeds)) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.job_info, menu);
        }
        return true;
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.mnuSpecialNeeds: {
				  settings.currentInfo = CurrentInfo.SPECIAL_NEEDS;
				  lvEstimateParts.setVisibility(View.GONE);
				   if (bDataChanged) {
					   saveRecord();
				   }
				   InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				  imm.hideSoftInputFromWindow(etNote.getWindowToken(), 0);
				  etNote.setInputType(InputType.TYPE_NULL);
				   etNote.setSingleLine(false);
	
				  etNote.setText(Globals.getPreferenceString(CONTEXT, "SPECIAL_NEEDS", "CurrentWorkOrder").replace("~", "\n"));
				   setTitle("Special Needs");
				break;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		enableButtons();

        switch (settings.currentInfo) {
            case PROBLEM:
                btnProblem.performClick();
                break;
            case SITENOTE:
                btnSiteNotes.performClick();
                break;
            case SECURITY:
                btnSecurity.performClick();
                break;
            case SPECIAL_NEEDS:
                btnSpecialNeeds.performClick();
                break;
            case HISTORY:
                btnHistory.performClick();
                break;
            case ESTIMATE:
                btnEstimate.performClick();
                break;
        }

        if (epa != null) {
            epa.notifyDataSetChanged();
        }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	private void saveRecord() {
		StringBuilder sSQL;
		DBHelper db = new DBHelper(CONTEXT);
		SQLiteDatabase sqlDB = db.getWritableDatabase();
		
		try {
			String sNewNote = etNote.getText().toString().trim();
			sNewNote = sNewNote.replace("\n", "~");
			
			sSQL = new StringBuilder();
			sSQL.setLength(0);
			sSQL.append(" UPDATE WorkOrders ");
			sSQL.append(" SET office_comments = " + Globals.addQuotes(sNewNote));
			sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder));
			sqlDB.execSQL(sSQL.toString());
			
			Globals.setPreferenceString(CONTEXT, "NOTES", sNewNote, "CurrentWorkOrder");
			
			// Update the transaction only for a non-numeric work order
			if (!Globals.isNumeric(sWorkOrder) && !Globals.isNullOrEmpty(etNote.getText().toString())) {
				sSQL.setLength(0);
				sSQL.append(" UPDATE trans ");
				sSQL.append(" SET Field6 = " + Globals.addQuotes(sNewNote));
				sSQL.append(" WHERE transtype = 'W' ");
				sSQL.append(" AND Field1 = " + Globals.addQuotes(sWorkOrder));
				sqlDB.execSQL(sSQL.toString());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			bDataChanged = false;
			if (sqlDB != null) {
				sqlDB.close();
			}
		}
	}

    private enum CurrentInfo {
        PROBLEM,
        SITENOTE,
        SECURITY,
        SPECIAL_NEEDS,
        HISTORY,
        ESTIMATE
    }

    private class SaveSettings {
        private AlertDialog partDialog = null;
        private CurrentInfo currentInfo = CurrentInfo.PROBLEM;
        private HashMap<String, String> mItemMap = null;
    }
	
	private class EstimatePartsAdapter extends BaseAdapter {
		 private final LayoutInflater mInflater = (LayoutInflater) CONTEXT.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 public EstimatePartsAdapter() {
		 }

		 public int getCount() {
			 return mItemList.size();
		 }

		 public Object getItem(int i) {
		      return null;
		 }

		 public long getItemId(int i) {
			 return 0;
		 }

		 public View getView(int position, View convertView, ViewGroup parent) {
	          ViewHolder holder;
	          if (convertView == null) {
	              convertView = mInflater.inflate(R.layout.jobinfo_listview_items, parent, false);
	              holder = new ViewHolder();
	              holder.id = convertView.findViewById(R.id.JobInfo_id);
	              holder.description = convertView.findViewById(R.id.JobInfo_description);
	              holder.comment = convertView.findViewById(R.id.JobInfo_comment);
	              holder.budgeted = convertView.findViewById(R.id.JobInfo_budgeted);
	              holder.used = convertView.findViewById(R.id.JobInfo_used);
	              holder.difference = convertView.findViewById(R.id.JobInfo_difference);
	              convertView.setTag(holder);
	          } else {
	        	  // Get holder back...much faster than inflate
	              holder = (ViewHolder) convertView.getTag();
	          }

	          final HashMap<String, String> itemMap = mItemList.get(position);
	          final StyleSpan bss = new StyleSpan(android.graphics.Typeface.BOLD);
              if (Globals.gbPartOpt) {
                  SpannableStringBuilder sb = new SpannableStringBuilder(getText(R.string.id) + ": " + itemMap.get("id"));
                  sb.setSpan(bss, 0, 3, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                  holder.id.setVisibility(View.VISIBLE);
                  holder.id.setText(sb);
              } else {
                  holder.id.setVisibility(View.GONE);
              }

              SpannableStringBuilder sb1 = new SpannableStringBuilder(getText(R.string.desc) + ": " + itemMap.get("description"));
              sb1.setSpan(bss, 0, 6, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
              holder.description.setText(sb1);

              SpannableStringBuilder sb2 = new SpannableStringBuilder(getText(R.string.comment) + ": " + itemMap.get("comment"));
              sb2.setSpan(bss, 0, 8, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
              holder.comment.setText(sb2);

              SpannableStringBuilder sb3 = new SpannableStringBuilder(getText(R.string.budgeted) + ": " + itemMap.get("budgeted"));
              sb3.setSpan(bss, 0, 9, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
              holder.budgeted.setText(sb3);

              SpannableStringBuilder sb4 = new SpannableStringBuilder(getText(R.string.used) + ": " + itemMap.get("used"));
              sb4.setSpan(bss, 0, 5, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
              holder.used.setText(sb4);

              SpannableStringBuilder sb5 = new SpannableStringBuilder(getText(R.string.difference) + ": " + itemMap.get("difference"));
              sb5.setSpan(bss, 0, 11, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
              holder.difference.setText(sb5);

		      return convertView;
		 }

		 private class ViewHolder {
			 TextView id;
			 TextView description;
			 TextView comment;
			 TextView budgeted;
			 TextView used;
			 TextView difference;
		 }
	}

	private void checkButtonColor(String aBtnName) {
		StringBuilder sSQL;
		DBHelper db = new DBHelper(CONTEXT);
		SQLiteDatabase sqlDB = db.getReadableDatabase();
		Cursor c = null;
		
		try {
			sSQL = new StringBuilder();
			sSQL.setLength(0);
			sSQL.append(" SELECT * ");
			sSQL.append(" FROM Buttons ");
			sSQL.append(" WHERE work_order = " + Globals.addQuotes(sWorkOrder));
			sSQL.append(" AND button_name = " + Globals.addQuotes(aBtnName));
			sSQL.append(";");
			c = sqlDB.rawQuery(sSQL.toString(), null);
			
			Button btnTemp = getButton(aBtnName);
			if (btnTemp == null) {
				Log.v("WODetail.checkButtonColor", "Could not find button");
				return;
			}

			if (c.moveToFirst()) {
				if (c.getString(2).equals("false")) {
					btnTemp.setEnabled(false);
				} else {
					btnTemp.setEnabled(true);
					if (c.getString(3).equals("R")) {
						btnTemp.getBackground().setColorFilter(Color.rgb(255, 0, 0), PorterDuff.Mode.MULTIPLY);
					} else {
						btnTemp.getBackground().setColorFilter(getResources().getColor(android.R.color.background_light), PorterDuff.Mode.MULTIPLY);
					}
				}
			} else {
				btnTemp.getBackground().setColorFilter(getResources().getColor(android.R.color.background_light), PorterDuff.Mode.MULTIPLY);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			c.close();
			sqlDB.close();
		}
	}
	
	private void enableButtons() {
		try {
			// Work Order Problem always enabled
            btnProblem.setEnabled(true);
            btnBack.setEnabled(true);
            btnMore.setEnabled(true);

            if (Globals.getPreferenceString(CONTEXT, "CONTACT_NOTE", "CurrentWorkOrder").length() == 0) {
                btnSiteNotes.setEnabled(false);
            } else {
                btnSiteNotes.setEnabled(true);
            }

            if (Globals.getPreferenceString(CONTEXT, "HISTORY_LINES", "CurrentWorkOrder").length() == 0) {
                btnHistory.setEnabled(false);
            } else {
                btnHistory.setEnabled(true);
            }

            if (Globals.getPreferenceString(CONTEXT, "BID_LINES", "CurrentWorkOrder").length() == 0) {
                btnEstimate.setEnabled(false);
            } else {
                btnEstimate.setEnabled(true);
            }

            if (Globals.getPreferenceString(CONTEXT, "SECURITY_NOTE", "CurrentWorkOrder").length() == 0) {
                btnSecurity.setEnabled(false);
            } else {
                btnSecurity.setEnabled(true);
            }

            if (Globals.isNullOrEmpty(Globals.getPreferenceString(CONTEXT, "ASSET_LIST", "CurrentWorkOrder"))) {
                if (Globals.isNullOrEmpty(sSpecialNeeds)) {
                    btnAssets.setVisibility(View.INVISIBLE);
                } else {
                    btnSpecialNeeds.setVisibility(View.VISIBLE);
                    btnAssets.setVisibility(View.GONE);
                }
            } else {
                btnAssets.setVisibility(View.VISIBLE);
            }

			checkButtonColor(BTN_PROBLEM);
			checkButtonColor(BTN_SITE_NOTES);
			checkButtonColor(BTN_SECURITY);
            checkButtonColor(BTN_SPECIAL_NEEDS);
			checkButtonColor(BTN_MORE);
			checkButtonColor(BTN_HISTORY);
			checkButtonColor(BTN_ESTIMATE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private Button getButton(String sBtnName) {
		Button button = null;
		
		try {
			if (sBtnName.equals(BTN_PROBLEM)) {
				button = btnProblem;
			} else if (sBtnName.equals(BTN_SITE_NOTES)) {
				button = btnSiteNotes;
			} else if (sBtnName.equals(BTN_SECURITY)) {
				button = btnSecurity;
			} else if (sBtnName.equals(BTN_SPECIAL_NEEDS)) {
                button = btnSpecialNeeds;
            } else if (sBtnName.equals(BTN_MORE)) {
				button = btnMore;
			} else if (sBtnName.equals(BTN_HISTORY)) {
				button = btnHistory;
			} else if (sBtnName.equals(BTN_ESTIMATE)) {
				button = btnEstimate;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		return button;
	}
}
