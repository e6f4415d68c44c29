/*
 * Hosts the renderer and chat fragments inside a drawer layout whose side list shows worlds from a
 * WorldList adapter. Creation registers the activity with GuiCallbacks, so posted chat lines and
 * world updates find its fragments. It then wires the drawer toggle and a list click that queues
 * the native enterWorld on the renderer. The options menu exits, toggles chat or sets a native
 * visibility value. Orientation changes rebuild the layout weights, and key handling routes volume
 * keys to the focused GL surface and Enter to the chat field.
 */
package org.peldaren.vp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MainActivity extends ActionBarActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private WorldList mWorldList;
    private ActionBarDrawerToggle mDrawerToggle;
    private RendererFragment mRendererFragment;
    private ChatFragment mChatFragment;
    private VPGLSurfaceView mSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window flags have to be set before the content view is installed, so this runs first.
        enableHardwareAcceleration();
        // From here on, anything GuiCallbacks posts reaches this instance through its static
        // field.
        GuiCallbacks.setMainActivity(this);
        super.onCreate(savedInstanceState);
        mWorldList = new WorldList(this);
        setContentView(R.layout.main);
        FragmentManager fragmentManager = getSupportFragmentManager();
        mRendererFragment = (RendererFragment)fragmentManager.findFragmentById(R.id.rendererFragment);
        mChatFragment = (ChatFragment)fragmentManager.findFragmentById(R.id.chatFragment);
        mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        mDrawerList = (ListView)findViewById(R.id.left_drawer);
        // Kept so the key handlers can tell whether the GL surface holds focus.
        mSurfaceView = mRendererFragment.getGLSurfaceView();

        // After the toggle's own handling, each slide, open or close raises the drawer to the top
        // of the child order and requests a new layout pass.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                relayout(drawerView);
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                relayout(drawerView);
            }

            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                relayout(drawerView);
            }

            private void relayout(View drawerView) {
                MainActivity.this.mDrawerLayout.bringChildToFront(drawerView);
                MainActivity.this.mDrawerLayout.requestLayout();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The home icon becomes the drawer toggle, and its clicks arrive in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        ListAdapter adapter = getWorldList().getAdapter();
        mDrawerList.setAdapter(adapter);
        
        mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // pos indexes the WorldList items directly, so the adapter must list them in the
                // same order.
                WorldList.Item item = mWorldList.getItems().get(pos);
                // The native enterWorld call is handed to the renderer's addTask instead of being
                // made here on the click.
                getRenderer().addTask(new Runnable() {
                    public void run() {
                        enterWorld(item.getName());
                    }
                });
            }
        });
    }
    
    private void enableHardwareAcceleration() {
        try {
            // Reading the constant by reflection means a platform lacking it throws, and each
            // catch below just leaves acceleration off.
            int hwaFlag = android.view.WindowManager.LayoutParams.class.getField("FLAG_HARDWARE_ACCELERATED").getInt(null);
            getWindow().setFlags(hwaFlag, hwaFlag);
        } catch (SecurityException e) {
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        
        // The toggle sees the item first. When it consumes the home click, handled stays true and
        // the switch is skipped.
        if(!mDrawerToggle.onOptionsItemSelected(menuItem)) {
            switch(menuItem.getItemId()) {
            case R.id.exit:
                // Ends the whole process, not just this activity.
                System.exit(0);
                break;
            case R.id.toggleChat:
                View chat = findViewById(R.id.chatFragment);
                // GONE, unlike INVISIBLE, takes no space, so the weighted renderer expands into
                // the freed area.
                if(chat.getVisibility() == android.view.View.VISIBLE) {
                    chat.setVisibility(android.view.View.GONE);
                } else {
                    chat.setVisibility(android.view.View.VISIBLE);
                }
                break;
            case R.id.setVisibility:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.visibility);
                builder.setItems(R.array.visibility_items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0) {
                            MainActivity.this.setVisibility(0);
                        } else {
                            // Index 0 maps to 0, and later entries go in steps of ten from 30:
                            // index 1 gives 30, index 2 gives 40.
                            MainActivity.this.setVisibility((which + 2) * 10);
                        }
                    }
                });
                builder.create().show();
                break;
            default:
                handled = super.onOptionsItemSelected(menuItem);
                break;
            }
        }
        return handled;
    }
    
    @Override
    public void onBackPressed() {
        // Back always asks first: yes exits the process, and no simply dismisses the dialog.
        new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.closing_confirmation_title)
            .setMessage(R.string.closing_confirmation_message)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    System.exit(0);
                }
            })
            .setNegativeButton(android.R.string.no, null)
            .show();
    }
    
    ChatFragment getChatFragment() {
        return mChatFragment;
    }
    
    VPRenderer getRenderer() {
        // Looks the fragment up on each call and reads the renderer field of its surface view.
        RendererFragment renderer = (RendererFragment)getSupportFragmentManager().findFragmentById(R.id.rendererFragment);
        return renderer.getGLSurfaceView().renderer;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mDrawerToggle.onConfigurationChanged(newConfig);

        LinearLayout layout = (LinearLayout) findViewById(R.id.outerLayout);
        ViewGroup.LayoutParams rendererParams;
        // Portrait stacks the fragments vertically. The renderer gets weight 1 with zero height,
        // so it fills whatever the chat leaves.
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            layout.setOrientation(android.widget.LinearLayout.VERTICAL);
            rendererParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f);
            findViewById(R.id.rendererFragment).setLayoutParams(rendererParams);

            // Converts 150 dp to pixels, for example 300 at density 2.0.
            int dp_px = (int) (150 * getBaseContext().getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams chatParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp_px, 0.0f);
            findViewById(R.id.chatFragment).setLayoutParams(chatParams);

        } else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape gives both fragments zero width and weight 1, so they split the row in
            // half.
            rendererParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            findViewById(R.id.rendererFragment).setLayoutParams(rendererParams);

            LinearLayout.LayoutParams chatParams = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.MATCH_PARENT, 1.0f);
            findViewById(R.id.chatFragment).setLayoutParams(chatParams);

            layout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer indicator with the drawer's state once restoration has finished.
        mDrawerToggle.syncState();
    }

    public WorldList getWorldList() {
        return mWorldList;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // This applies only while the GL surface has focus. Arrow and volume keys return false
        // without reaching the superclass, and centre or Enter moves focus to the chat input
        // before normal handling.
        if(getCurrentFocus() == mSurfaceView) {
            switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return false;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                mChatFragment.chatInput.requestFocus();
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        // Volume keys are caught here, before onKeyDown. While the surface is focused they go to
        // its onKeyDown or onKeyUp, and returning true keeps them from the default volume
        // handling.
        switch(keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (getCurrentFocus() == mSurfaceView) {
                if (action == KeyEvent.ACTION_DOWN) {
                    mSurfaceView.onKeyDown(keyCode, event);
                } else if (action == KeyEvent.ACTION_UP) {
                    mSurfaceView.onKeyUp(keyCode, event);
                }
            } else {
                return super.dispatchKeyEvent(event);
            }
            break;
        default:
            return super.dispatchKeyEvent(event);
        }
        return true;
    }

    private native int enterWorld(String name);
    
    private native void setVisibility(int visibility);
}
