/*
 * Feeds a ListView from a list of models, each shown as a TextView with its name and a thumbnail
 * on its left. getView builds one view per model name and starts an AsyncDownload for it. The task
 * looks the model up through the application's ModelDAO, downloads and stores an image only when
 * neither the database nor the model has one, then sets the bitmap on the UI thread. The list
 * passed in is held, not copied, so the fragments that append to it later change what is shown.
 */
package com.torrivia.virtual.plan.android.adapters;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrivia.virtual.plan.R;
import com.torrivia.virtual.plan.android.MainApplication;
import com.torrivia.virtual.plan.android.models.Model;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ModelsAdapter extends BaseAdapter {

    private List<Model> models;

    /**
     * Keyed by model name. Once a name is here its view is returned as is, so the thumbnail task
     * runs once per name and two models sharing a name share one view.
     */
    private HashMap<String, TextView> textViews;

    private Activity activity;

    public ModelsAdapter(Activity a, List<Model> m) {
        models = m;
        this.activity = a;
        textViews = new HashMap<String, TextView>();
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public Object getItem(int position) {

        return models.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Model model = models.get(position);
        Log.d("MainApplication", model.toString());

        // views are cached per model name, the thumbnail is loaded once
        TextView modelTextView = textViews.get(model.getName());

        if (modelTextView == null) {

            modelTextView = (TextView) activity.getLayoutInflater().inflate(R.layout.model_view, parent, false);

            AsyncDownload task = new AsyncDownload(model, modelTextView);
            // Started before setText and before caching; its result reaches the view only in
            // onPostExecute, on the UI thread.
            task.execute();

            modelTextView.setText(model.getName());

            textViews.put(model.getName(), modelTextView);
        }
        return modelTextView;
    }

    public void clear() {
        models.clear();
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so callers must notify after adding.
     */
    public void addAll(List<Model> models) {
        this.models.addAll(models);
    }

    public class AsyncDownload extends AsyncTask<Void, Void, Void> {
        private Model model;
        private TextView modelTextView;

        public AsyncDownload(Model model, TextView modelTextView) {
            this.model = model;
            this.modelTextView = modelTextView;
        }

        protected Void doInBackground(Void... params) {

            try {
                MainApplication application = (MainApplication) activity.getApplication();

                Model modelDB = application.getModelDAO().read(model.getId());
                // Only a model that is absent from the database and has no image bytes triggers a
                // download; one that already has bytes is shown as is.
                if (modelDB == null) {
                    if (model.getImage() == null) {

                        HttpGet httpRequest = new HttpGet(new URL("http://webhost.example/img-plans/" + model.getId()
                                + "/" + model.getUrlImage()).toURI());

                        HttpClient httpClient = new DefaultHttpClient();

                        HttpResponse httpResponse = httpClient.execute(httpRequest);

                        HttpEntity entity = httpResponse.getEntity();
                        // BufferedHttpEntity keeps a non-repeatable body in memory, so the content
                        // can still be read after the connection manager is shut down on the next
                        // line.
                        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
                        httpClient.getConnectionManager().shutdown();

                        if (bufHttpEntity.getContentLength() >= 0) {

                            InputStream is = bufHttpEntity.getContent();

                            Bitmap bitmap = BitmapFactory.decodeStream(is);

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // Re-encodes the decoded image as PNG; PNG is lossless and ignores the
                            // quality value.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] byteArray = stream.toByteArray();

                            model.setImage(byteArray);
                            // Stored with its image, so the next lookup by id finds it and skips
                            // the download.
                            application.getModelDAO().create(model);
                            is.close();
                        }
                    }
                } else {
                    // The database copy replaces the field, so onPostExecute shows its stored
                    // image.
                    model = modelDB;
                }
            } catch (Exception e) {
                // Any failure is only printed; onPostExecute still runs and shows the image if the
                // model has one.
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void tmp) {
            super.onPostExecute(tmp);
            try {
                Log.i("MainApplication", "onPostExecute : " + model.toString());

                if (model.getImage() != null) {
                    // Decodes the stored bytes back to a bitmap and sets it as the left compound
                    // drawable, sized to its intrinsic bounds.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(model.getImage(), 0, model.getImage().length);

                    modelTextView.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(activity.getResources(),
                            bitmap), null, null, null);

                } else {
                    Log.i("MainApplication", "image null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
