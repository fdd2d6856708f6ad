package com.calvitra.service;

import au.com.bytecode.opencsv.CSVReader;

import com.calvitra.domain.Account;
import com.calvitra.domain.InsightsData;
import com.calvitra.domain.InsightsRecord;
import com.calvitra.domain.InsightsRecordStore;
import com.calvitra.domain.MoveUserOperationData;
import com.calvitra.domain.MoveUserOperationDetails;
import com.calvitra.domain.Team;
import com.calvitra.domain.TeamImportPreview;
import com.calvitra.domain.TeamImportResults;
import com.calvitra.domain.TeamStore;
import com.calvitra.domain.User;
import com.calvitra.domain.UserActivity;
import com.calvitra.domain.UserActivityStore;
import com.calvitra.domain.UserActivityType;
import com.calvitra.domain.UserRole;
import com.calvitra.domain.UserRoleStore;
import com.calvitra.domain.UserStore;
import com.calvitra.utils.CSVUtils;
import com.calvitra.vtinsights.domain.InsightsUserInfo;

import jakarta.transaction.Transactional;

import java.io.File;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TeamService {
	private static final String DESCRIPTION = "description";
	private static final String NO_DESCRIPTION = "No Description";

	private static final Logger LOGGER = LoggerFactory.getLogger(TeamService.class);

	@Autowired
	private TeamStore teamDao;

	@Autowired
	private UserStore userDao;

	@Autowired
	private UserRoleStore userRoleDao;

	@Autowired
	private InsightsRecordStore insightsRecordDao;
	
	@Autowired
	private UserActivityStore userActivityDao;

	@Autowired
	private AuthenticationService authenticationService;

	public void createGeneralTeam(final Account account) {
		// check if account has "general" team, if not then create one
		if (teamDao.findGeneralTeamForAccountId(account.getId()) == null) {
			final Team general = Team.builder().accountId(account.getId()).teamName("Default team").build();
			createNewTeam(general, account);
		}
	}

	public void createNewTeam(final String teamName, final Account account) {
		final Team team = Team.builder().accountId(account.getId()).teamName(teamName).build();
		createNewTeam(team, account);
	}

	public void createNewTeam(final String teamName, final String teamDescriptor, final Account account) {
		final Team team = Team.builder()
				.accountId(account.getId())
				.teamName(teamName)
				.teamDescriptor(teamDescriptor)
				.build();
		createNewTeam(team, account);
	}

	public void createNewTeam(final Team team, final Account account) {
		if (teamDao.searchAllHistoricalTeams(account.getId(), team.getTeamName()) == null) {
			teamDao.save(team);
		} else {
			final Team existingTeam = teamDao.searchAllHistoricalTeams(account.getId(), team.getTeamName()) == null
					? teamDao.findById(team.getId()).orElseThrow() : teamDao.searchAllHistoricalTeams(account.getId(), team.getTeamName());

			if (existingTeam != null) {
				if (team.getTeamDescriptor() != null) {
					if (!team.getTeamDescriptor().equals(existingTeam.getTeamDescriptor())) {
						existingTeam.setTeamDescriptor(team.getTeamDescriptor());
					}
				}
				if (!team.getTeamName().equals(existingTeam.getTeamName())) {
					existingTeam.setTeamName(team.getTeamName());
				}
				existingTeam.setDeletionDate(null);
				teamDao.save(existingTeam);
			}
		}
	}

	public void addUserToTheirGeneralTeam(final User user) {
		final Team generalTeam = teamDao.findGeneralTeamForAccountId(user.getAccount().getId());
		updateUserTeam(user, generalTeam);
	}

	public void updateUserTeam(final User user, final Team newTeam) {
		final Long currentTeamId = user.getTeamId();
		final Long accountId = user.getAccount().getId();

		// Make sure we are updating the team id for the user, the team exists in the
		// account and user does not exist in the new team
		if (currentTeamId.equals(newTeam.getId()) || !accountId.equals(newTeam.getAccountId())) {
			return;
		}

		// now save the user to the new team
		user.setTeamId(newTeam.getId());
		final Date now = new Date();
		user.setTeamModifiedDate(now);
		userDao.save(user);
		LOGGER.info("Saving user: {} to team: {}", user.getUserEmail(), newTeam.getTeamName());
	}

	public void updateTeamDescription(final Team team, final String newDescription) {
		teamDao.findById(team.getId())
		.ifPresent(value -> {
			team.setTeamDescriptor(newDescription);
			teamDao.save(team);
		});
	}

	public void updateTeamName(final Team team, final String newName) {
		// Check if there is a team under this account that matches this name
		if (teamDao.findByAccountIdAndTeamName(team.getAccountId(), newName) == null) {
			team.setTeamName(newName);
			teamDao.save(team);
		}
	}

	public TeamImportResults bulkCreateTeamAndAssignUsers(final File csv, final Account account) {
		final TeamImportResults results = new TeamImportResults();
		final HashMap<String, TeamImportPreview> createdTeams = new HashMap<>();
		final ArrayList<TeamImportPreview> uncreatedTeams = new ArrayList<>();
		final ArrayList<TeamImportPreview> assignedUsers = new ArrayList<>();
		final ArrayList<TeamImportPreview> unassignedUsers = new ArrayList<>();

		try (InputStreamReader reader = CSVUtils.determineStreamReader(csv);
				CSVReader csvReader = new CSVReader(reader)) {
			// Read and process the CSV data
			String[] line;
			while ((line = csvReader.readNext()) != null) {
				// Check whether the Team Name col is blank
				if (!line[0].trim().isEmpty()) {
					// If not blank, attempt to create a new team,
					// store in map of new teams and also store an entry
					// to the assigned users if one exists given the team
					// was created
					final String teamName = line[0].trim();
					final Team team = teamDao.findByAccountIdAndTeamName(account.getId(), teamName);

					final boolean hasDescription = line.length > 1 && line[1] != null && !line[1].trim().equals("");
					if (team == null) {
						final TeamImportPreview teams = TeamImportPreview.builder()
								.teamName(teamName)
								.miscellaneous(hasDescription ? line[1].trim() : NO_DESCRIPTION)
								.build();
						createdTeams.put(teams.getTeamName(), teams);
					} else if (team.getDeletionDate() != null) {
						final TeamImportPreview uncreatedTeam = TeamImportPreview.builder()
								.teamName(teamName)
								.miscellaneous(hasDescription ? line[1].trim() : NO_DESCRIPTION)
								.build();

						// Only add if we have not already added this previously
						if (uncreatedTeams.stream().filter(obj -> uncreatedTeam.getTeamName().equals(obj.getTeamName()))
								.findAny()
								.orElse(null) == null) {
							uncreatedTeams.add(uncreatedTeam);
						}
					}

					// If the team name is provided with a name, we may or may not
					// to create it. If not, then at least we will have to assign
					// the user. We check for the user here
					if (line.length > 2 && !line[2].trim().isEmpty()) {
						// assign users to teams
						final String userName = line[2].trim().toLowerCase(Locale.ROOT);
						final User user = userDao.findByAccountIdUserEmail(account.getId(), userName);

						// If the user does not exist, then we store an error situation with
						// a message that they do not exist
						if (user == null) {
							boolean alreadyUnassigned = false;
							for (int i = 0; i < unassignedUsers.size(); i++) {
								if (unassignedUsers.get(i).getUserName().equals(userName)) {
									alreadyUnassigned = true;
								}
							}
							if (!alreadyUnassigned) {
								final TeamImportPreview newUnassigned = TeamImportPreview.builder()
										.teamName(teamName)
										.userName(userName)
										.miscellaneous(TeamImportResults.getUserDoesntExist())
										.build();
								unassignedUsers.add(newUnassigned);
							}
						}
						// User exists so we want to see if they already have an entry, and if so
						// we replace the previous entry with the new, more recent entry in the CSV.
						else {
							boolean alreadyHasErrorLine = false;

							// Check if user is already an error line (team not given, user does not exist)
							for (int i = 0; i < unassignedUsers.size() && !alreadyHasErrorLine; i++) {
								final TeamImportPreview resultLine = unassignedUsers.get(i);
								if (resultLine.getUserName().equals(userName)) {
									alreadyHasErrorLine = true;
								}
							}

							// Determine if we have any other entries
							for (int i = 0; i < assignedUsers.size() && !alreadyHasErrorLine; i++) {
								final TeamImportPreview resultLine = assignedUsers.get(i);
								if (resultLine.getUserName().equals(userName)) {
									assignedUsers.remove(i);
									final TeamImportPreview newAssigned = TeamImportPreview.builder()
											.teamName(teamName)
											.miscellaneous(hasDescription ? line[1].trim() : NO_DESCRIPTION)
											.userName(userName)
											.build();
									assignedUsers.add(newAssigned);
									alreadyHasErrorLine = true;
								}
							}

							// User has not yet been processed for error or another assigned line,
							// so create a new assigned line
							if (!alreadyHasErrorLine) {
								final TeamImportPreview newAssigned = TeamImportPreview.builder()
										.teamName(teamName)
										.miscellaneous(hasDescription ? line[1].trim() : NO_DESCRIPTION)
										.userName(userName)
										.build();
								assignedUsers.add(newAssigned);
							}
						}
					}
				} else {
					// The team name is a blank string
					if (line.length > 2) {
						// The team field is blank but they are trying to assign an user to it
						final String userName = line[2].trim().toLowerCase(Locale.ROOT);
						boolean alreadyListed = false;
						for (int i = 0; i < unassignedUsers.size() && !alreadyListed; i++) {
							if (userName.equals(unassignedUsers.get(i).getUserName())) {
								alreadyListed = true;
							}
						}
						if (!alreadyListed) {
							final TeamImportPreview newUnassigned = TeamImportPreview.builder()
									.teamName("None Given")
									.userName(line[2].trim().toLowerCase(Locale.ROOT))
									.miscellaneous(TeamImportResults.getTeamColumnEmpty())
									.build();
							unassignedUsers.add(newUnassigned);
						}
					}
				}
			}
		} catch (final Exception e) {
			LOGGER.error("Error reading CSV file", e);
			throw new IllegalStateException("Error reading CSV file", e);
		}
		results.setCreatedTeams(new ArrayList<>(createdTeams.values()));
		results.setUncreatedTeams(uncreatedTeams);
		results.setAssignedUsers(assignedUsers);
		results.setUnassignedUsers(unassignedUsers);
		return results;
	}

	@Transactional
	public TeamImportResults confirmCreateTeamsBulkImport(final Account account, final TeamImportResults results,
			final boolean moveUserHistory, final boolean reactivateTeams) {
		final ArrayList<TeamImportPreview> assignedList = new ArrayList<>();

		if (results.getCreatedTeams() == null) {
			results.setCreatedTeams(new ArrayList<>());
		}
		if (results.getUncreatedTeams() == null) {
			results.setUncreatedTeams(new ArrayList<>());
		}
		if (results.getAssignedUsers() == null) {
			results.setAssignedUsers(new ArrayList<>());
		}
		if (results.getUnassignedUsers() == null) {
			results.setUnassignedUsers(new ArrayList<>());
		}

		// Create any teams that did not exist
		for (final TeamImportPreview createdTeam : results.getCreatedTeams()) {
			if (createdTeam.getMiscellaneous().equalsIgnoreCase(NO_DESCRIPTION)) {
				createNewTeam(createdTeam.getTeamName(), account);
			} else {
				createNewTeam(createdTeam.getTeamName(), createdTeam.getMiscellaneous(), account);
			}
		}

		// If reactivating teams, set deletion date to null
		if (reactivateTeams) {
			for (final TeamImportPreview existingTeam : results.getUncreatedTeams()) {
				final Team deletedTeam = teamDao.findByAccountIdAndTeamName(account.getId(), existingTeam.getTeamName());
				deletedTeam.setDeletionDate(null);
				teamDao.save(deletedTeam);
			}
		} else {
			// We are not proceeding so set the misc to the message for this
			// team is still deactivate
			for (final TeamImportPreview existingTeam : results.getUncreatedTeams()) {
				existingTeam.setMiscellaneous("Team is deactivated");
			}
		}

		// Assign users to teams
		for (final TeamImportPreview assignUser : results.getAssignedUsers()) {
			final User userBeingMoved = userDao.findByUserEmailIgnoreCase(assignUser.getUserName());
			final Team team = teamDao.findActiveByAccountIdAndTeamName(account.getId(), assignUser.getTeamName());
			if (team != null) {
				assignedList.add(assignUser);
				moveUserToNewTeam(authenticationService.getSessionUser(), userBeingMoved,
						team.getId(), moveUserHistory);
			}
			// No active team with this name, so the user stays unassigned
			else {
				results.getUnassignedUsers().add(new TeamImportPreview(assignUser.getTeamName(), assignUser.getUserName(),
						"Team is deactivated"));
			}
		}

		results.setAssignedUsers(assignedList);
		return results;
	}

	public void deleteTeam(final Team team) {
		final Team toDelete = teamDao.findById(team.getId()).orElseThrow();

		if (!toDelete.getTeamName().equalsIgnoreCase("Default team")) {
			// Users should be always have an originating team
			final List<User> teamUsers = userDao.findByTeamId(team.getId());
			final Team generalTeam = teamDao.findGeneralTeamForAccountId(team.getAccountId());

			if (teamUsers != null) {
				for (final User user : teamUsers) {
					updateUserTeam(user, generalTeam);
				}
			}
			// now delete the team
			teamDao.delete(toDelete);
		}
	}

	@Transactional
	public void updateTeamsForAccount(final Account account, final JSONArray teams, final JSONArray deleted) {
		// iterate over teams and create/edit new ones
		for (int i = 0; i < teams.length(); i++) {
			final JSONObject jsonTeam = (JSONObject) teams.get(i);
			final String jsonTeamName = jsonTeam.getString("name").trim();

			String descriptionText = jsonTeam.getString(DESCRIPTION).trim();
			descriptionText = !descriptionText.equalsIgnoreCase(NO_DESCRIPTION)
					&& !jsonTeam.getString(DESCRIPTION).trim().isEmpty()
					? jsonTeam.getString(DESCRIPTION).trim() : null;
			long id = jsonTeam.getLong("id");
			final long targetId = jsonTeam.has("targetAccId") ? jsonTeam.getLong("targetAccId") : (long) -1;
			if (id == -1) {
				final Team entity = Team.builder()
						.accountId(account.getId())
						.teamName(jsonTeamName)
						.teamDescriptor(descriptionText)
						.build();
				teamDao.save(entity);
			} else {
				final Team team = teamDao.findById(id)
						.filter(existing -> account.getId().equals(existing.getAccountId()))
						.orElseThrow();
				team.setDeletionDate(null);
				team.setTeamName(jsonTeamName);
				team.setTeamDescriptor(descriptionText);
				teamDao.save(team);
			}
			if (targetId != -1) {
				id = id != -1 ? id : teamDao.findByAccountIdAndTeamName(account.getId(), jsonTeamName).getId();
				final boolean targetInAccount = teamDao.findById(targetId)
						.filter(target -> account.getId().equals(target.getAccountId()))
						.isPresent();
				final List<User> teamUsers = targetInAccount ? userDao.findByTeamId(targetId) : null;
				if (teamUsers != null) {
					for (final User user : teamUsers) {
						moveUserToNewTeam(authenticationService.getSessionUser(), user,
								id, true);
					}
				}

			}
		}

		// Go through deleted teams and delete them
		for (int i = 0; i < deleted.length(); i++) {
			final JSONObject jsonTeam = (JSONObject) deleted.get(i);
			final String jsonTeamName = jsonTeam.getString("name").trim();

			final Team team = teamDao.findByAccountIdAndTeamName(account.getId(), jsonTeamName);
			if (team.getDeletionDate() == null) {
				teamDao.delete(team);
				// transfer team's users to the general team
				final List<User> teamUsers = userDao.findByTeamId(team.getId());
				if (teamUsers != null) {
					for (final User user : teamUsers) {
						moveUserToNewTeam(authenticationService.getSessionUser(), user,
								teamDao.findGeneralTeamForAccountId(account.getId()).getId(), false);
					}
				}
			}
		}
	}

	@Transactional
	public void moveUserToNewTeam(final User userSession, final User userToEdit, final Long newTeamId, final boolean moveHistory) {
		if (moveHistory) {
			if ((userSession != null) && isCloudAdmin(userSession)) {
				final MoveUserOperationData operationData = MoveUserOperationData.builder()
						.operationType("MoveAllUserScansToTeam")
						.operationDetails(MoveUserOperationDetails.builder()
								.oldTeamId(null)
								.newTeamId(newTeamId)
								.build())
						.build();
				final InsightsRecord insightsRecord = InsightsRecord.builder()
						.accountId(userToEdit.getAccount().getId())
						.accountName(userToEdit.getAccount().getAccountName())
						.userName(userToEdit.getUserEmail())
						.date(new Timestamp(System.currentTimeMillis()))
						.isDataOperation(true)
						.operationData(operationData)
						.build();
				insightsRecordDao.save(insightsRecord);
			} else if (userSession != null) {
				final Account account = userSession.getAccount();
				final MoveUserOperationData operationData = MoveUserOperationData.builder()
						.operationType("MoveScansBetweenTeams")
						.operationDetails(MoveUserOperationDetails.builder()
								.oldTeamId(userToEdit.getTeamId())
								.newTeamId(newTeamId)
								.build())
						.build();
				final InsightsRecord insightsRecord = InsightsRecord.builder()
						.accountId(account.getId())
						.accountName(account.getAccountName())
						.userName(userToEdit.getUserEmail())
						.date(new Timestamp(System.currentTimeMillis()))
						.isDataOperation(true)
						.operationData(operationData)
						.build();
				insightsRecordDao.save(insightsRecord);
			}
		}

		// Log user history for both users if the user is not moving themself
		if ((userSession != null) && (userSession != userToEdit)) {

			final String moveDesc = "Moved " + userToEdit.getUserEmail() + " to team: "
					+ teamDao.findById(newTeamId).orElseThrow().getTeamName();
			final UserActivity moveActivity
					= UserActivity.builder().description(moveDesc)
							.user(userSession).eventType(UserActivityType.MOVE_TEAM.getId())
							.completedDate(new Date()).build();
			userActivityDao.save(moveActivity);

			final String targetDesc
					= "Moved by " + userSession.getUserEmail() + " to team: "
							+ teamDao.findById(newTeamId).orElseThrow().getTeamName();
			final UserActivity targetActivity
					= UserActivity.builder().description(targetDesc)
							.user(userToEdit).eventType(UserActivityType.MOVE_TEAM.getId())
							.completedDate(new Date()).build();
			userActivityDao.save(targetActivity);
		} else {
			final String moveDesc
					= "Moved to team: " + teamDao.findById(newTeamId).orElseThrow().getTeamName();
			final UserActivity moveActivity
					= UserActivity.builder().description(moveDesc)
							.user(userToEdit).eventType(UserActivityType.MOVE_TEAM.getId())
							.completedDate(new Date()).build();
			userActivityDao.save(moveActivity);
		}

		// Finally update the user's team
		final Team destinationTeam = teamDao.findById(newTeamId).orElseThrow();
		updateUserTeam(userToEdit, destinationTeam);
	}

	public String getFormattedTeamName(final Long id, final String teamName) {
		return teamDao.findByAccountIdAndTeamName(id, teamName).formattedTeamName();
	}

	public int getTotalWords(final InsightsData insightsData) {
		int totalWords = 0;
		for (final InsightsUserInfo team: insightsData.getActiveTeams()) {
			totalWords += team.getWords().intValue();
		}
		return totalWords;
	}

	public boolean isUserInAccount(final Long userId, final Long accountId) {
		// Check if user exists and is in account
		final User user = userDao.findById(userId).orElse(null);
		return user != null && user.getAccount() != null && user.getAccount().getId().equals(accountId);
	}

	private boolean isCloudAdmin(final User user) {
		// check if user is cloud admin
		final List<UserRole> userRoles = userRoleDao.findByUserId(user.getId());
		for (final UserRole role : userRoles) {
			if (role.getRole() == UserRole.Role.CLOUD_ADMIN) {
				return true;
			}
		}
		return false;
	}
}
