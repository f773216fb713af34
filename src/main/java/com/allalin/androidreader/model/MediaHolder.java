package com.allalin.androidreader.model;

import java.util.ArrayList;

/**
 * Owner of the sounds and movies that movie and sound actions look up by id.
 */
public interface MediaHolder {
	ArrayList<Sound> getSounds();

	ArrayList<Movie> getMovies();
}
