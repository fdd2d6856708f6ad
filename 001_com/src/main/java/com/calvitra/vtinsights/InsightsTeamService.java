/*
 * Deserialises an array of team events into InsightsTeam objects with Jackson and saves them all
 * in one saveAll call.
 */
package com.calvitra.vtinsights;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvitra.vtinsights.domain.InsightsTeam;
import com.calvitra.vtinsights.domain.InsightsTeamStore;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class InsightsTeamService {
	@Autowired
	InsightsTeamStore teamsDao;
	
	public void saveTeams(JSONArray teamsArray) throws IOException {
		//Parse event to domain objects
		ObjectMapper mapper = new ObjectMapper();
		// Event fields that InsightsTeam does not map are ignored instead of failing the whole
		// array.
		mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		JsonFactory jfactory = new MappingJsonFactory();
		List<InsightsTeam> teams = mapper.readValue(jfactory.createParser(teamsArray.toString()), new TypeReference<List<InsightsTeam>>() {});
		teamsDao.saveAll(teams);
	}
}
