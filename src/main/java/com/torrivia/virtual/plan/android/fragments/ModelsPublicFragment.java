/*
 * Shows the public models in a list. It first fills the list from the database, then, if the
 * application is online, fetches the public models from the web service in the background. It
 * appends only those that were not already read from the database. The same list object backs the
 * adapter, so appending to it and then calling notifyDataSetChanged updates the view.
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
import com.torrivia.virtual.plan.android.models.Model;
import com.rendarel.android.http.TechnicalException;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.HttpResponseException;

public class ModelsPublicFragment extends Fragment {

    private MainApplication application;

    private String urlModel;

    public ModelsPublicFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_model_public, container, false);

        ListView modelsListView = (ListView) rootView.findViewById(R.id.models);

        application = (MainApplication) getActivity().getApplication();

        List<Model> modelsPublic = new ArrayList<Model>();

        List<Model> models = application.getModelDAO().readAllAsc();
        for (Model model : models) {
            // A model with no user email is treated as public.
            if (model.getUserEmail() == null) {
                modelsPublic.add(model);
            }
        }

        if (application.isOnline()) {
            // the request blocks until it is answered, so it runs off the UI thread; not on the
            // serial executor, where HttpSimple's own task would queue behind it and never run
            new AsyncTask<Void, Void, List<Model>>() {
                @Override
                protected List<Model> doInBackground(Void... params) {
                    try {
                        return application.getService().getModelsPublic();
                    } catch (HttpResponseException e) {
                        // A 404 means the server has no public models and is logged only as a
                        // warning; any other status is logged as an error.
                        switch (e.getStatusCode()) {
                            case HttpURLConnection.HTTP_NOT_FOUND:
                                Log.w("MainApplication", "no models");
                                break;
                            default:
                                Log.e("MainApplication", "", e);
                                break;
                        }

                    } catch (TechnicalException e) {
                        Log.e("MainApplication", "", e);
                    }
                    // Every failure ends here with an empty list, so onPostExecute adds nothing
                    // but still runs.
                    return new ArrayList<Model>();
                }

                @Override
                protected void onPostExecute(List<Model> modelsService) {
                    for (Model model : modelsService) {
                        // Checked against the database list with contains, which uses Model's
                        // equals, so a service model equal to a stored one is not added twice.
                        if (!models.contains(model)) {
                            modelsPublic.add(model);
                        }
                    }
                    ((ModelsAdapter) modelsListView.getAdapter()).notifyDataSetChanged();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        ModelsAdapter adapter = new ModelsAdapter(getActivity(), modelsPublic);

        modelsListView.setAdapter(adapter);

        return rootView;
    }

    public String getUrlModel() {
        return urlModel;
    }
}
