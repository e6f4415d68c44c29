/*
 * Keeps the worlds, sorted by name, with their user counts, and shows them through a ListAdapter.
 * updateWorld either changes the count of an existing name or inserts a new item and re-sorts. It
 * then notifies the adapter, and the adapter reads the same items list directly.
 */
package org.peldaren.vp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WorldList {
	public static class Item implements Comparable<Item> {
		private final String name;
		private int users;
		
		public Item(String name) {
			this.name = name;
			this.users = 0;
		}
		
		public String getName() {
			return name;
		}
		
		public int getUsers() {
			return users;
		}
		
		public void setUsers(int users) {
			this.users = users;
		}
		
		@Override
		public String toString() {
			return getName();
		}

		/**
		 * Plain String ordering is case-sensitive, so "Zeta" sorts before "alpha".
		 */
		@Override
		public int compareTo(Item another) {
			return getName().compareTo(another.getName());
		}
	}

	private final ArrayList<Item> items;
	private final WorldAdapter adapter;
	
	public WorldList(Context context){
		this.items = new ArrayList<Item>();
		this.adapter = new WorldAdapter(context);
	}
	
	public ListAdapter getAdapter() {
		return adapter;
	}
	
	public List<Item> getItems() {
		// A read-only view: callers see later updates but cannot change the list.
		return Collections.unmodifiableList(items);
	}
	
	/**
	 * Finds a world by a linear search on its exact name. A repeated name only updates its count.
	 * Sorting runs only when a new item is added.
	 */
	public void updateWorld(String name, int users) {
		Item item=null;
		for(Item i : items)
			if(i.getName().equals(name)) {
				item=i;
				break;
			}
		if(item == null) {
			item = new Item(name);
			items.add(item);
			Collections.sort(items);
		}
		item.setUsers(users);
		adapter.notifyDataSetChanged();
	}
	
	private class WorldAdapter extends BaseAdapter {
        private final Context context;

        public WorldAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, so an insertion shifts the ids of every later item.
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            // Reuses a recycled row when one is given, and inflates a new one only when needed.
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.world_list_item, null);
            }

            final TextView text = (TextView) view.findViewById(android.R.id.text1);
            final TextView users = (TextView) view.findViewById(android.R.id.text2);
            final Item item = items.get(position);

            // INVISIBLE, rather than GONE, hides a zero count but keeps its space.
            if(item.getUsers()>0)
            	users.setVisibility(View.VISIBLE);
            else
            	users.setVisibility(View.INVISIBLE);
            	
            text.setText(item.getName());
            users.setText(Integer.toString(item.getUsers()));

            return view;
        }
	}
}
