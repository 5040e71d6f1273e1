/*
 * Shows the models that belong to a user, meaning those with a user email, but only when at least
 * one user row is stored. It reads those models from the database. If the application is online,
 * it also fetches the connected user's models from the web service in the background, tags each
 * with that user's email and appends those not already stored. Without a stored user the list
 * stays empty and no request is made.
 */
package com.torrivia.virtual.plan.android.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.torrivia.virtual.plan.R;
import com.torrivia.virtual.plan.android.MainApplication;
import com.torrivia.virtual.plan.android.adapters.ModelsAdapter;
import com.torrivia.virtual.plan.android.exceptions.UserConnexionException;
import com.torrivia.virtual.plan.android.models.Model;
import com.torrivia.virtual.plan.android.models.User;
import com.rendarel.android.http.TechnicalException;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;

public class ModelsUserFragment extends Fragment {

    private ListView modelsListView;

    private MainApplication application;

    private ModelsAdapter adapter;

    public ModelsUserFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_model_public, container, false);

        modelsListView = (ListView) rootView.findViewById(R.id.models);
        application = (MainApplication) getActivity().getApplication();

        List<User> users = application.getUserDAO().readAllAsc();

        List<Model> modelsUser = new ArrayList<Model>();

        if (users != null && !users.isEmpty()) {
            List<Model> models = application.getModelDAO().readAllAsc();
            for (Model model : models) {
                // The opposite of the public filter: any stored model carrying an email is listed
                // here.
                if (model.getUserEmail() != null) {
                    modelsUser.add(model);
                }
            }

            if (application.isOnline()) {
                // off the UI thread, as in ModelsPublicFragment
                new AsyncTask<Void, Void, List<Model>>() {
                    @Override
                    protected List<Model> doInBackground(Void... params) {
                        try {
                            // Throws UserConnexionException when neither the service nor the
                            // application has a connected user; that failure and every other one
                            // end in an empty list.
                            return application.getService().getModelsByUser();
                        } catch (HttpResponseException e) {
                            switch (e.getStatusCode()) {
                                // A 404 is logged as a warning meaning the user has no models.
                                case HttpURLConnection.HTTP_NOT_FOUND:
                                    Log.w("MainApplication", "no models");
                                    break;
                                default:
                                    Log.e("MainApplication", "", e);
                                    break;
                            }

                        } catch (TechnicalException e) {
                            Log.e("MainApplication", "", e);
                        } catch (UserConnexionException e) {
                            Log.e("MainApplication", "", e);
                        }
                        return new ArrayList<Model>();
                    }

                    @Override
                    protected void onPostExecute(List<Model> modelsService) {
                        for (Model model : modelsService) {
                            // Tags each fetched model with the connected user's email, the field
                            // the database filter above uses to mark a user's model; with no
                            // connected user, the model keeps the email it came with.
                            if (application.getUserConnect() != null) {
                                model.setUserEmail(application.getUserConnect().getEmail());
                            }
                            // contains compares against the database list using Model's equals, so
                            // models already stored are not added again.
                            if (!models.contains(model)) {
                                modelsUser.add(model);
                            }
                        }
                        // Uses the adapter field, which is assigned below before onCreateView
                        // returns; onPostExecute runs later on the UI thread, so the field is set
                        // by then.
                        adapter.notifyDataSetChanged();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }

        adapter = new ModelsAdapter(getActivity(), modelsUser);

        modelsListView.setAdapter(adapter);

        return rootView;
    }
}
